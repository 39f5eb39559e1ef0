package com.brimelix.mirage.generators

import java.text.{DecimalFormat, DecimalFormatSymbols}
import java.util.Locale

import com.brimelix.mirage.generators.CurrencyGenerator.df

/**
  * Simple currency generator that understands the details of
  * rounding to currency.
  */
case class CurrencyGenerator(min: Double = 0.00,
                             max: Double = 1000000.00
                            ) extends Generator[Double] {
  private val gen = DoubleGenerator(min = min, max = max)

  override def generate: Double = df.get.format(gen.generate).toDouble
}

object CurrencyGenerator {
  // One format per thread, as DecimalFormat is not thread-safe. Its symbols keep the '.' that
  // toDouble reads, whatever the default locale.
  private val df: ThreadLocal[DecimalFormat] =
    ThreadLocal.withInitial[DecimalFormat](() => new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT)))
}
