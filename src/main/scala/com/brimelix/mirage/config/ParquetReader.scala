/*
 * Reads Parquet data, using the whole source text unchanged as the path for spark.read.parquet.
 */
package com.brimelix.mirage.config

import com.brimelix.accelerator.database.DatabaseConnection
import org.apache.spark.sql.{DataFrame, SparkSession}

case class ParquetReader(fullText: String) extends TableSourceReader {
  override def read()(implicit spark: SparkSession, connections: scala.collection.mutable.Map[String, DatabaseConnection]): DataFrame = {
    spark.read.parquet(fullText)
  }
}
