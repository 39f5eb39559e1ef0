/*
 * Yields random bytes over a range; the range must be non-empty and is checked at construction.
 */
package com.brimelix.mirage.generators

import java.util.concurrent.ThreadLocalRandom

/**
 * Generate uniformly distributed random bytes
 */
case class ByteGenerator(min: Byte = Byte.MinValue, max: Byte = Byte.MaxValue) extends Generator[Byte] {
  require(max > min, "Maximum, %s, must exceed minimum, %s".format(max, min))

  /**
   * Scales a value in [0,1) onto [min, max) and truncates it, so max never appears; for example
   * 0.999*255-128 = 126.7 becomes 126.
   */
  override def generate: Byte = (ThreadLocalRandom.current().nextDouble() * (max - min) + min).toByte
}
