package com.brimelix.mirage.generators

// Generator for random longitudes, truncated to six decimal places
case class LongitudeGenerator() extends Generator[Double] {
  private val gen = new DoubleGenerator(-180.0, 180.0)

  /**
   * Truncates toward zero, so -12.3456789 becomes -12.345678; 180e6 fits Int.
   */
  override def generate: Double = (gen.generate * 1000000).toInt / 1000000.0
}
