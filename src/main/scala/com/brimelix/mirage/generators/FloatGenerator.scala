/*
 * Draws uniform random floats from min up to max.
 */
package com.brimelix.mirage.generators

import java.util.concurrent.ThreadLocalRandom

case class FloatGenerator(min: Float = Float.MinValue, max: Float = Float.MaxValue) extends Generator[Float] {
  require(max > min, "Maximum, %s, must exceed minimum, %s".format(max.toInt, min.toInt))
  /**
   * Subtracts in Double since the default span overflows Float.
   */
  override def generate: Float = (ThreadLocalRandom.current().nextFloat() * (max.toDouble - min.toDouble) + min).toFloat
}
