/*
 * Draws a uniformly random Long from a half-open range that is checked once, when the generator is
 * built.
 */
package com.brimelix.mirage.generators

import java.util.concurrent.ThreadLocalRandom

// Random longs in [min, max)
case class LongGenerator(min: Long = Long.MinValue, max: Long = Long.MaxValue) extends Generator[Long] {
  require(max > min, s"Maximum, $max, must exceed minimum, $min")

  override def generate: Long = {
    // The upper bound is exclusive, so max itself is never returned.
    ThreadLocalRandom.current().nextLong(min, max)
  }
}
