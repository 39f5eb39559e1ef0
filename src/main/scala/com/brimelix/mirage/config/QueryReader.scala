/*
 * Runs the source text, minus a six-character prefix, as a Spark SQL statement and returns its
 * result.
 */
package com.brimelix.mirage.config

import com.brimelix.accelerator.database.DatabaseConnection
import org.apache.spark.sql.{DataFrame, SparkSession}

case class QueryReader(fullText: String) extends TableSourceReader {
  override def read()(implicit spark: SparkSession, connections: scala.collection.mutable.Map[String, DatabaseConnection]): DataFrame = {
    //e.g. "query:show tables"
    spark.sql(fullText.substring(6))
  }
}
