package com.brimelix.mirage.generators

import java.util.concurrent.ThreadLocalRandom

import com.brimelix.mirage.generators.CreditCardGenerator.ValidBrands

/**
  * Credit card number generator that supports multiple credit card providers.
  */
case class CreditCardGenerator(brands: Seq[String]) extends Generator[String] {
  brands.foreach(v => {
    // Brands are checked case-insensitively; the null check must come first because toLowerCase
    // would throw on null.
    require(
      v != null && ValidBrands.contains(v.toLowerCase),
      s"Input must be one of accepted brands values: " +
        s"visa, mastercard, american express or random.  You provided ${v.toLowerCase}"
    )
  })

  /**
    * Computes the Luhn ("mod 10") check digit for the given number,
    * so that the number followed by the digit passes the Luhn checksum.
    */
  private def generateCheckDigit(number: String): Int = {
    val digits = number.map(_.asDigit)
    val sum = digits.reverse.zipWithIndex.map {
      case (digit, index) =>
        // The digits are reversed, so index 0 is the rightmost digit, which sits second from the
        // right once the check digit is appended and must be doubled. For example, 7992739871
        // gives check digit 3.
        if (index % 2 == 0) {
          val doubled = digit * 2
          if (doubled > 9) doubled - 9 else doubled
        } else digit
    } sum

    (10 - (sum % 10)) % 10
  }

  /**
    * Generate a valid credit card number given number pattern
    */
  private def generateValidCreditCardNumber(brand: String): String = {
    // Generate initial few digits and length of card number based on
    // credit card provider
    val prefixList: Seq[String] =
      if (brand == "visa") Seq("4")
      else if (brand == "mastercard") Seq("51", "52", "53", "54", "55")
      else if (brand == "american express") Seq("34", "37")
      else Seq(ThreadLocalRandom.current.nextInt(2).toString)
    val prefix = prefixList(ThreadLocalRandom.current.nextInt(prefixList.length))
    val length = if (prefix == "34" || prefix == "37") 15 else 16

    // Adds length minus prefix length minus one random digits, leaving room for the check digit.
    // For example, visa gives 4 plus 14 digits plus the check digit, 16 in all.
    val partialNumber = prefix + (1 until (length - prefix.length))
      .map(i => ThreadLocalRandom.current.nextInt(10))
      .mkString

    val checkDigit = generateCheckDigit(partialNumber)

    partialNumber + checkDigit
  }

  /**
    * Generates a syntactically valid credit card number.
    */
  override def generate: String = {
    val brand = if (brands.isEmpty) {
      "random"
    } else {
      brands(ThreadLocalRandom.current().nextInt(brands.length))
    }
    generateValidCreditCardNumber(brand.toLowerCase)
  }

}

object CreditCardGenerator {
  private val ValidBrands: Set[String] =
    Set("visa", "mastercard", "american express", "random")
}
