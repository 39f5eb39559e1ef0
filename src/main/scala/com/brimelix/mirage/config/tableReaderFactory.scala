/*
 * Chooses the TableSourceReader for a table reference by expanding it with getFullText and testing
 * the result against prefixes, a connection alias and file suffixes in a fixed order. The implicit
 * connections map is only read for the alias test, and side only appears in the error message.
 */
package com.brimelix.mirage.config

import com.brimelix.accelerator.database.DatabaseConnection
import com.brimelix.mirage.config.TableSourceReader.getFullText
import com.brimelix.mirage.utils.MirageUtils.alias

object tableReaderFactory{
  
  /**
   * First match wins. The prefixes and aliases beat the case-sensitive csv/parquet suffix checks,
   * so "hive:t_csv" is read from the Hive table.
   */
  def getTableReader(file: String, side: String)(implicit connections: scala.collection.mutable.Map[String, DatabaseConnection]) : TableSourceReader = {
    // Every test below runs on this expanded text, not on the raw file argument.
    val fullText = getFullText(file)
    val textAlias = alias(fullText)

    if (fullText.startsWith("view:"))
      return ViewReader(fullText)
    else if (fullText.startsWith("memory:"))
      return MemoryReader(fullText)
    else if(textAlias.fold(false)(connections.contains(_)))
      return DbAliasedReader(fullText, textAlias)
    else if (fullText.startsWith("query:"))
      return QueryReader(fullText)
    else if (fullText.startsWith("hive:"))
      return HiveReader(fullText)
    else if (fullText.endsWith("csv"))
      return CsvReader(fullText)
    else if (fullText.endsWith("parquet"))
      return ParquetReader(fullText)
    else throw new RuntimeException(s"Invalid $side file type provided.  It must be one of CSV, Parquet, Memory, Query, or Hive")
  }
}
