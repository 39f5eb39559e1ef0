/*
 * Fills a fixed-length byte array with random values, each element independently 0 or 1.
 */
package com.brimelix.mirage.generators

import java.util.concurrent.ThreadLocalRandom

case class BinaryGenerator(length: Int = 50) extends Generator[Array[Byte]] {
  override def generate: Array[Byte] = {
    val res = new Array[Byte](length)
    var pos = 0
    while (pos < length) {
      // The upper bound of nextInt is exclusive, so each byte is 0 or 1.
      res(pos) = ThreadLocalRandom.current().nextInt(0, 2).toByte
      pos += 1
    }
    res
  }
}
