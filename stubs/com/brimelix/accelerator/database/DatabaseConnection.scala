// Replacement for the maker's JDBC library, which no registry serves: only the members that
// Mirage calls, written from its callers. Reads and writes go through Spark's JDBC source.
package com.brimelix.accelerator.database

import org.apache.spark.sql.{DataFrame, Dataset, SaveMode, SparkSession}

import scala.collection.JavaConverters._

class DatabaseConnection(url: String, user: String, password: String, driver: DBDriver,
                         spark: SparkSession, extraOptions: Map[String, String]) {

  /** The connection's extra options, e.g. "writeMode". */
  val properties: java.util.Map[String, String] = extraOptions.asJava

  private def options: Map[String, String] =
    extraOptions ++ Map("url" -> url, "user" -> user, "password" -> password, "driver" -> driver.className)

  /** Reads a table, or a query written as a derived table such as "(select ...) a". */
  def read(tableOrQuery: String): DataFrame =
    spark.read.format("jdbc").options(options).option("dbtable", tableOrQuery).load()

  def write(df: Dataset[_], table: String, mode: SaveMode): Unit =
    df.write.format("jdbc").options(options).option("dbtable", table).mode(mode).save()
}
