/*
 * Defines the common read contract that every source reader implements, with the Spark session and
 * connection map passed implicitly.
 */
package com.brimelix.mirage.config

import com.brimelix.accelerator.database.DatabaseConnection
import org.apache.commons.io.FilenameUtils
import org.apache.spark.sql.{DataFrame, SparkSession}

object TableSourceReader{
  /**
   * Converts path separators to those of the current operating system.
   */
  def getFullText(file: String) = FilenameUtils.separatorsToSystem(file)
}

trait TableSourceReader{
  def read()(implicit spark: SparkSession, connections: scala.collection.mutable.Map[String, DatabaseConnection]): DataFrame
}
