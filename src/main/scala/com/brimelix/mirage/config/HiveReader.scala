/*
 * Loads a Spark catalog table whose name follows a fixed five-character prefix in the source text.
 */
package com.brimelix.mirage.config

import com.brimelix.accelerator.database.DatabaseConnection
import org.apache.spark.sql.{DataFrame, SparkSession}

case class HiveReader(fullText: String) extends TableSourceReader {
  override def read()(implicit spark: SparkSession, connections: scala.collection.mutable.Map[String, DatabaseConnection]): DataFrame = {
    // Text shorter than five characters throws; exactly five gives an empty table name.
    spark.table(fullText.substring(5))
  }
}
