package com.brimelix.mirage.generators

case class SinGenerator() extends Generator[String] {

  /**
   * First digit 1-7 or 9 keeps all eight digits through toInt, so they align with all eight
   * weights.
   */
  private val regex: RegexGenerator = RegexGenerator("[1-79][0-9]{7}")
  private val weights: Seq[Int] = Seq(1, 2, 1, 2, 1, 2, 1, 2)

  override def generate: String = {
    // the first digit is never 0 or 8
    val first8Digits: Int = this.regex.generate.toInt
    val checkDigit: Int = this.calculateCheckDigit(first8Digits)

    s"$first8Digits$checkDigit"
  }

  /**
    * Uses the Luhn algorithm to calculate the check digit
    * @param first8Digits The first 8 digits of a SIN
    * @return The check digit to make the input 8 digits a valid 9 digit SIN
    */
  private def calculateCheckDigit(first8Digits: Int): Int = {
    /**
      * Sums the digits composing a number to a single value
      * @param num A non-negative integer value
      * @return The sum of all composing digits
      */
    def digitSum(num: Int): Int =
      if (num < 10) {
        num
      } else {
        num % 10 + digitSum(num / 10)
      }

    val products: Seq[Int] = for ((digit, weight) <- first8Digits.toString.zip(this.weights)) yield {
      digit.asDigit * weight
    }

    // Doubled digits reach at most 18, so digitSum folds them, e.g. 7*2=14 gives 5.
    val sum = products.map(digitSum).sum
    // E.g. a sum of 37 leaves 7, giving check digit 3.
    val remainder: Int = sum % 10

    // if remainder == 0 then check digit is 0 else subtract from 10
    if (remainder == 0) 0 else 10 - remainder
  }
}
