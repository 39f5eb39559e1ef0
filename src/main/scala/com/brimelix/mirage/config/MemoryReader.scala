/*
 * Builds a DataFrame by handing the whole source text to Table.loadMemoryTableDF, ignoring the
 * session connections.
 */
package com.brimelix.mirage.config

import com.brimelix.accelerator.database.DatabaseConnection
import org.apache.spark.sql.{DataFrame, SparkSession}
import com.brimelix.mirage.config.Table.loadMemoryTableDF

case class MemoryReader(fullText: String) extends TableSourceReader {
  override def read()(implicit spark: SparkSession, connections: scala.collection.mutable.Map[String, DatabaseConnection]): DataFrame = {
    // No prefix is stripped here, so loadMemoryTableDF receives the text exactly as configured.
    loadMemoryTableDF(fullText)
  }
}
