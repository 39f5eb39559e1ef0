package com.brimelix.mirage.generators

import scala.annotation.tailrec

case class PhoneGenerator() extends Generator[String] {
  /**
   * Format is NNN-NNN-NNNN with a nonzero first digit, e.g. 415-555-0132.
   */
  private val internal = RegexGenerator("[1-9][0-9]{2}-[0-9]{3}-[0-9]{4}")
  // Retries while the second and third digits are both zero
  @tailrec
  final override def generate: String = {
    val gendata =  internal.generate
    if (gendata(1) == '0' && gendata(2) == '0')
      generate
    else
      gendata
  }
}
