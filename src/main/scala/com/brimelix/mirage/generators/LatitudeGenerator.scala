package com.brimelix.mirage.generators

case class LatitudeGenerator() extends Generator[Double]{

  private val gen = DoubleGenerator(-90.0, 90.0)

  // truncate to six decimal places
  override def generate: Double = (gen.generate * 1000000).toInt / 1e6
}
