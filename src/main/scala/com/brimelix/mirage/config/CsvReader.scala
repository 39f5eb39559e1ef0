/*
 * Loads CSV data at the given path into a Spark DataFrame.
 */
package com.brimelix.mirage.config

import com.brimelix.accelerator.database.DatabaseConnection
import org.apache.spark.sql.{DataFrame, SparkSession}

import scala.collection.mutable

case class CsvReader(fullText: String) extends TableSourceReader {
  override def read()(implicit spark: SparkSession, connections: mutable.Map[String, DatabaseConnection]): DataFrame =
    // The first row supplies column names, and inferSchema makes Spark scan the data to choose
    // column types.
    spark.read.options(Map("inferSchema"->"true","header"->"true")).csv(fullText)
}
