/*
 * Returns a random Int from min inclusive to max exclusive, using ThreadLocalRandom.
 */
package com.brimelix.mirage.generators

import java.util.concurrent.ThreadLocalRandom

case class IntGenerator(min: Int = Int.MinValue, max: Int = Int.MaxValue) extends Generator[Int] {

  // Fails at construction, since nextInt would reject min >= max on every call.
  require(max > min, s"Maximum, ${max}, must exceed minimum, $min")

  override def generate: Int = {
    ThreadLocalRandom.current().nextInt(min, max)
  }
}
