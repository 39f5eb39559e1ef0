package com.brimelix.mirage.generators

import java.util.concurrent.ThreadLocalRandom

/**
 * Generator of random double precision floating point values  TODO: Not all values on the interval can be representable
 * @param min lowest value the generator produces (inclusive, default to -Double.MaxValue / 2)
 * @param max highest value the generator produces (inclusive, defaults to Double.MaxValue / 2)
 */
case class DoubleGenerator(min: Double = Double.MinValue / 2, max: Double = Double.MaxValue / 2) extends Generator[Double] {
  require(max > min, s"Maximum, ${max.toInt}, must exceed minimum, ${min.toInt}")

  override def generate: Double = {
    val rand = ThreadLocalRandom.current().nextDouble()
    // Scaling each bound separately avoids computing max - min, which overflows to Infinity for
    // wide bounds. With min -10, max 10 and rand 0.25 this gives -5.
    rand * max - rand * min + min
  }
}
