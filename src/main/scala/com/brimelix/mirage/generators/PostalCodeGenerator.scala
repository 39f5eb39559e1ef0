/*
 * Builds random Canadian-style postal codes shaped letter-digit-letter, space, digit-letter-digit.
 * The first letter follows the given province, or one drawn from the companion's list. A rural
 * code puts 0 second, and the one drawn letter and digit are each used twice.
 */
package com.brimelix.mirage.generators

import java.util.concurrent.ThreadLocalRandom

import PostalCodeGenerator._

case class PostalCodeGenerator(provinceParam: String = "", isUrbanParam: String = "")
    extends Generator[String] {
  
  // The list holds the empty string, so the default passes, and case is ignored here as in the
  // match below.
  require(ValidProvinces.contains(provinceParam.toUpperCase), 
    s"Input must be a valid Canadian Provinve or Territory value: ${ValidProvinces.mkString(", ")}. You provided: $provinceParam.")

  override def generate: String = {
    val province = if (provinceParam.isEmpty()) ranProv.generate else provinceParam

    val firstChar = province.toUpperCase match {
      case "AB" => "T"
      case "BC" => "V"
      case "MB" => "R"
      case "NB" => "E"
      case "NL" => "A"
      case "NS" => "B"
      case "NT" | "NU" => "X"
      case "YT" => "Y"
      case "ON" => regen("[KLMNP]").generate
      case "PE" => "C"
      case "QC" => regen("[GHJ]").generate
      case "SK" => "S"
      case _ => regen("[ABCEGHJ-NPRSTVXY]").generate
    }

    // nextInt(9) yields 0 to 8, so this digit is 1 to 9.
    val fourthSixthChar = ran.nextInt(9) + 1

    // Any non-empty value other than exactly "true" gives a rural code.
    val isUrban = if (isUrbanParam.isEmpty()) ran.nextBoolean else isUrbanParam.equals("true")

    // rural codes use 0 as the second character
    val secondChar = if (!isUrban) 0 else fourthSixthChar

    val thirdFifthChar = ValidLetters(ran.nextInt(ValidLetters.size))

    s"$firstChar$secondChar$thirdFifthChar $fourthSixthChar$thirdFifthChar$fourthSixthChar"
  }
}

object PostalCodeGenerator {
  @inline private def ran = ThreadLocalRandom.current

  private val ValidProvinces = Seq("AB", "BC", "MB", "NB", "NL", "NS", "NT", "NU", "YT", "ON", "PE", "QC", "SK", "")
  private val ValidLetters = Seq('A', 'B', 'C', 'E', 'G', 'H', 'J', 'K', 'L', 'M', 'N', 'P', 'R', 'S', 'T', 'V', 'W', 'X', 'Y', 'Z')

  /**
   * Can draw the empty entry, which falls to the catch-all case.
   */
  private val ranProv = new SelectGenerator[String](ValidProvinces)
  private def regen(str: String) = new RegexGenerator(str)

}
