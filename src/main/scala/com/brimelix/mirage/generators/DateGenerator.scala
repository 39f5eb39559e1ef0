package com.brimelix.mirage.generators

import java.sql.Date
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
  * Generates a [[java.sql.Date]] between the given start and end dates.
  */
case class DateGenerator(start: LocalDate = LocalDate.ofEpochDay(0),
                         end: LocalDate = LocalDate.now) extends Generator[Date] {
  /**
   * Day count between start and end, truncated to Int, bounds the offset added to start.
   */
  private val internal = IntGenerator(0, ChronoUnit.DAYS.between(start, end).toInt)
  override def generate: Date = java.sql.Date.valueOf(start.plusDays(internal.generate))
}
