package com.brimelix.mirage.generators

import com.brimelix.mirage.utils.MirageUtils
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.functions.expr

import java.util.concurrent.ThreadLocalRandom

/**
 * Selects a random element from a pre-defined list/buffer
 * @param values Buffer of values to select from
 */
case class SelectGenerator[T](values: Seq[T]) extends Generator[T] {
  require(values.nonEmpty, "Must have some values to select from")

  private val length = values.length

  /**
   * @inheritdoc
   */
  override def generate: T = {
    // Index is uniform over 0 until length, so each position is equally likely and duplicate
    // entries in values are picked proportionally more often.
    values(ThreadLocalRandom.current().nextInt(length))
  }
}

object SelectGenerator {

  /**
   * Builds a generator selecting from the distinct values of a transform applied to a table
   * @param tableLocation Location of the table to load
   * @param transform Expression evaluated against the table to produce the values
   * @param max Maximum number of distinct values to take
   * @param spark Spark session used to load the table
   * @return Generator selecting from the loaded values
   */
  def apply(tableLocation: String, transform: String, max: Int)(implicit spark: SparkSession): SelectGenerator[Any] = {
    // Checked here for a clearer message; a zero take would yield no values and fail the
    // constructor's check anyway.
    require(max > 0, "Max must be more than 0 elements")
    // Deduplicating before take keeps at most max rows on the driver; which distinct values
    // survive is unspecified. An empty table or transform result fails the nonEmpty check.
    val values = MirageUtils.loadTableFile(tableLocation)
      .select(expr(transform))
      .distinct()
      .take(max)
      .map(_.get(0))
      .toSeq

    new SelectGenerator(values)
  }
}
