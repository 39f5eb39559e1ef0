/*
 * Loads a Spark table or view by name, removing an optional "view:" prefix first.
 */
package com.brimelix.mirage.config

import com.brimelix.accelerator.database.DatabaseConnection
import org.apache.commons.lang.StringUtils
import org.apache.spark.sql.{DataFrame, SparkSession}

case class ViewReader(fullText: String) extends TableSourceReader {
  override def read()(implicit spark: SparkSession, connections: scala.collection.mutable.Map[String, DatabaseConnection]): DataFrame = {
    // Unlike a fixed substring, removeStart leaves text without the prefix unchanged, so a bare
    // "v1" and "view:v1" both resolve to v1.
    val viewName = StringUtils.removeStart(fullText, "view:")
    spark.table(viewName)
  }
}
