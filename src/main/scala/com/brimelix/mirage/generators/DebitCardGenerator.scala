package com.brimelix.mirage.generators

import java.util.concurrent.ThreadLocalRandom

import com.brimelix.mirage.generators.DebitCardGenerator._

/**
 * Generator of debit card numbers
 *
 * Accepts a list of banks.  Will generate numbers in the format of the
 * banks provided.  If more than one are provided.  Then will randomly
 * use one of each supplied
 *
 * Accepting:
 *    banks: A seq of strings for debit card generation
 *
 *
 * E.g:
 *  DebitCardGenerator(Seq("cibc", "td")):
 *    4506253417335699
 *    4506622171428616
 *    4506267477373492
 *    4724668912504944
 *    4724423164873033
 *    4724860311999602
 *
 *  DebitCardGenerator(Seq("cibc")):
 *    4506923438534211
 *    4506833050348302
 *    4506550966788383
 *
 */

case class DebitCardGenerator(banks: Seq[String]) extends Generator[String] {
  // every supplied bank must be one of the accepted values
  banks.foreach(v =>
    require(v != null && ValidBanks.contains(v.toLowerCase),
      "Input must be one of accepted banks values: cibc, rbc, td, bmo, scotiabank or random.  You provided " + v.toLowerCase))

  /*
  Card number check digit: calculating using the Luhn algo
   */
  private def calculateCheckDigit(cardNumber: String): Int = {
    // Each character maps to its numeric value; the input is built only from digits. The result
    // tops the sum up to a multiple of ten: sum 67 gives 3, sum 70 gives 0.
    val digits = cardNumber.map(_.asDigit)
    // After reversing, index 0 is the digit just left of the future check digit, so even indexes
    // are doubled; a doubled 7 (14) counts as 5.
    val sum = digits.reverse
      .zipWithIndex
      .map { case (digit, index) if index % 2 == 0 =>
        digit * 2 match {
          case i if i > 9 => i - 9
          case i if i >= 0 && i <= 9 => i
          case _ => 2
        }
        case (digit, _) => digit
      }.sum

    (10 - sum % 10) % 10

  }
  //TODO create vals for debit card prefixes
  private def generateDebitCardNumber(bank: String): String = {
    val cardNumberLength = 16 // all our card numbers are 16 in length

    // Every value in ValidBanks needs a case here, otherwise this match throws MatchError.
    val prefix = bank.toLowerCase() match {
      case "rbc" => "4510"
      case "td" => "4724"
      case "bmo" => "5000"
      case "scotiabank" => "4536"
      case "cibc" => "4506"
      // This prefix is one digit from 0 to 3, so the body grows to 14 digits and the length stays
      // 16.
      case "random" => ThreadLocalRandom.current().nextInt(4).toString
    }
    // For a four-digit prefix, 1 until 12 yields 11 digits: 4 + 11 + check digit = 16.
    val mainPart = (1 until (cardNumberLength - prefix.length)).map(x => ThreadLocalRandom.current().nextInt(10)).mkString

    val checkDigit = calculateCheckDigit(prefix + mainPart)
    prefix + mainPart + checkDigit
  }

  override def generate: String = {
    // An empty bank list falls back to "random".
    val bank = if (banks.isEmpty) {
      "random"
    } else {
      banks(ThreadLocalRandom.current().nextInt(banks.length))
    }

    generateDebitCardNumber(bank)
  }

}

object DebitCardGenerator {
  /**
   * Lowercase only; bank names are lowercased before the lookup.
   */
  private val ValidBanks = Set("rbc",
                              "td",
                              "bmo",
                              "scotiabank",
                              "cibc",
                              "random")
}
