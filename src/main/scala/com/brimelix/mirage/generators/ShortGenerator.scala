package com.brimelix.mirage.generators

import java.util.concurrent.ThreadLocalRandom

/**
 * Short-based generator
 * @param min Minimum short value to generate from, inclusive
 * @param max Maximum short value to generate to, exclusive
 */
case class ShortGenerator(min: Short = Short.MinValue, max: Short = Short.MaxValue) extends Generator[Short] {
  require(max > min, "Maximum, %s, must exceed minimum, %s".format(max, min))

  /**
   * @inheritdoc
   */
  override def generate: Short = {
    // The result stays within [min, max), so toShort cannot overflow; the defaults never produce
    // Short.MaxValue.
    ThreadLocalRandom.current().nextInt(min, max).toShort
  }
}
