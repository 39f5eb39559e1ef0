package com.brimelix.mirage.generators

import java.text.DecimalFormat
import java.util.regex.Pattern

import com.brimelix.mirage.generators.CurrencyGenerator.{df, twoDecimalPattern}

/**
  * Simple currency generator that understands the details of
  * rounding to currency.
  */
case class CurrencyGenerator(min: Double = 0.00,
                             max: Double = 1000000.00
                            ) extends Generator[Double] {
  private val gen = DoubleGenerator(min = min, max = max)

  override def generate: Double = {
    val gendata = gen.generate
    // Matches only plain-notation values with three or more decimals whose second decimal is 0, 8
    // or 9.
    if (twoDecimalPattern.matcher(gendata.toString).matches())
    // Values matching the pattern are shifted up before rounding to two decimals
      df.format(gendata+0.03).toDouble
    else
      df.format(gendata).toDouble
  }
}

object CurrencyGenerator {
  private val df: DecimalFormat = new DecimalFormat("0.00")
  private val twoDecimalPattern: Pattern = Pattern.compile("^\\d+\\.\\d[089]\\d+$")
}
