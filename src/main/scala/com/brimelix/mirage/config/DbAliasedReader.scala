/*
 * Reads a table through a named database connection: the alias and one separator character are
 * stripped from the text, and a SELECT is wrapped as an aliased subquery.
 */
package com.brimelix.mirage.config

import com.brimelix.accelerator.database.DatabaseConnection
import org.apache.spark.sql.{DataFrame, SparkSession}

case class DbAliasedReader(fullText: String, textAlias: Option[String]) extends TableSourceReader {
  override def read()(implicit spark: SparkSession, connections: scala.collection.mutable.Map[String, DatabaseConnection]): DataFrame = {
    // Requires textAlias to be defined, or get throws. For alias "db1", "db1:select x from t"
    // becomes "select x from t", then "(select x from t) a".
    val text = fullText.substring(textAlias.get.length + 1)
    val query = if (text.toLowerCase.contains("select")) s"($text) a" else text
    connections(textAlias.get).read(query)
  }
}
