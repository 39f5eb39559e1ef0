/*
 * Produces random timestamps between start and end by adding a randomly drawn whole number of
 * seconds to start.
 */
package com.brimelix.mirage.generators

import java.sql.Timestamp
import java.time.temporal.ChronoUnit
import java.time.{LocalDate, LocalDateTime}

case class TimestampGenerator(start: LocalDateTime = LocalDate.ofEpochDay(0).atStartOfDay(),
                              end: LocalDateTime = LocalDateTime.now) extends Generator[Timestamp] {

  /**
   * Span is counted in whole seconds as an Int, so a one-day range gives bounds 0 and 86400.
   */
  private val internal = IntGenerator(0, ChronoUnit.SECONDS.between(start, end).toInt)

  override def generate: Timestamp = Timestamp.valueOf(start.plusSeconds(this.internal.generate))
}
