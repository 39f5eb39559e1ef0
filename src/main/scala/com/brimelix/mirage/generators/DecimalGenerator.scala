package com.brimelix.mirage.generators

import java.math.{BigDecimal => BigDecimalJava, MathContext, RoundingMode}
import java.util.concurrent.ThreadLocalRandom

/**
  * Generate random BigDecimalJava numbers between provided min and max
  * to the specified precision and scale.
  *
  * If max, min, precision and/or scale are not provided, Mirage will
  * default to Double.MaxValue, Double.MinValue, 18 and 2, respectively.
  *
  * This generator generates `java.math.BigDecimal` instead of
  * `scala.math.BigDecimal`.
  *
  * @param min the minimum [[scala.math.BigDecimal]] value to be generated (inclusive)
  * @param max the maximum [[scala.math.BigDecimal]] value to be generated (exclusive)
  * @param precision the number of total digits, or the cardinality, of the number
  * @param scale the total number of digits occurring after the decimal point
 */
case class DecimalGenerator(min: BigDecimal = BigDecimal.valueOf(Double.MinValue),
                                   max: BigDecimal = BigDecimal.valueOf(Double.MaxValue),
                                   precision: Int = 18,
                                   scale: Int = 2) extends Generator[BigDecimalJava] {

  // Keeps the range positive, so results start at min and move upward.
  require(max > min, f"Maximum, ${max.toInt}, must exceed minimum, ${min.toInt}")

  private val range = max-min

  /**
   * nextDouble is in [0, 1), so the raw value lies in [min, max). FLOOR rounding never raises it,
   * which keeps results below max; 1234.5678 with scale 2 becomes 1234.56. bigDecimal unwraps to
   * the Java type.
   */
  override def generate: BigDecimalJava ={
    (ThreadLocalRandom.current().nextDouble() * range + min)
      .round(new MathContext(precision, RoundingMode.FLOOR))
      .setScale(scale, BigDecimal.RoundingMode.FLOOR).bigDecimal
  }
}
