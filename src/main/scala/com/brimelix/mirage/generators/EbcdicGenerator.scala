/*
 * Encodes another generator's output, via its string form, into bytes using the named encoder.
 */
package com.brimelix.mirage.generators

import com.brimelix.mirage.utils.MirageUtils

case class EbcdicGenerator(gen: Generator[_], encoder: String) extends Generator[Array[Byte]] {
  override def generate: Array[Byte] = {
    MirageUtils.strToByte(gen.generate.toString, encoder)
  }
}
