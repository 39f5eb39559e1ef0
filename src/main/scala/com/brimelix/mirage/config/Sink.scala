package com.brimelix.mirage.config

import com.brimelix.accelerator.database.DatabaseConnection
import com.brimelix.mirage.Mirage
import org.apache.commons.io.FilenameUtils
import org.apache.commons.lang.StringUtils._
import org.apache.spark.sql.{DataFrameWriter, Dataset, SaveMode}

/**
  *
  * @param path       the path where the tables will be written. This can be a file path,
  *                   a view, a memory table, a hive table or a table of a known database connection
  * @param format     in case the tables will be written into a file, the format used by the writer
  * @param partitions The partitioning of the output. Partitions the output by the given columns
  *                   on the file system
  * @param mode       whether overwrite last table values or append
  */
case class Sink(path: String,
                format: Option[String] = None,
                partitions: Option[Seq[String]] = None,
                mode: Option[String] = None) {
  require(isNotBlank(path), "Empty path not allowed, please provide write file path value")

  import com.brimelix.mirage.utils.MirageUtils._

  /**
    * This method write Dataframe tables with properties like format or mode
    */
  def writeData(df: Dataset[_])(implicit connections: scala.collection.mutable.Map[String, DatabaseConnection] = Mirage.connections): Unit = {
    import df.sparkSession.implicits._
    // Prefixes and extensions below are matched against the separator-converted path.
    val fullText = FilenameUtils.separatorsToSystem(path)
    val textAlias = alias(fullText)
    fullText match {
      case location if location.startsWith("view:") =>
        val value = removeStart(location, "view:")
        df.createOrReplaceTempView(value)

      case location if location.startsWith("memory:") =>
        df.cache().createOrReplaceTempView(Table.tableNameFromMemory(location))

      // Checked before the hive and file cases, so a path whose alias names a known connection
      // always goes to that connection.
      case location if textAlias.fold(false)(a => connections.contains(a)) =>
        // Skips the alias and one separator character, e.g. alias "db" in "db:orders" leaves
        // "orders".
        val dest = location.substring(textAlias.get.length + 1)
        val conn = connections(textAlias.get)
        // The connection's "writeMode" property decides the mode here, not this sink's mode;
        // SaveMode.valueOf throws on an unmatched name.
        val mode = SaveMode.valueOf(Option(conn.properties.get("writeMode")).getOrElse("Overwrite"))
        conn.write(df, dest, mode)

      case location if location.startsWith("hive:") =>
        // Set after createWriter, so hive writes default to overwrite instead of Spark's
        // error-if-exists.
        val hiveMode = mode.getOrElse("overwrite")
        createWriter(df).mode(hiveMode).saveAsTable(location.substring(5))

      case csv if csv.endsWith(".csv") =>
        df.exportCsv(csv)

      case parquet if parquet.endsWith(".parquet") =>
        val writeMode = mode.getOrElse("overwrite")
        val formatType = format.getOrElse("parquet")
        createWriter(df).mode(writeMode).format(formatType).save(parquet)

      case otherPath =>
        createWriter(df).save(otherPath)
    }
  }

  private def createWriter(df: Dataset[_]): DataFrameWriter[_] = {
    var writer = df.write
    mode.foreach(m => writer = writer.mode(m))
    format.foreach(f => writer = writer.format(f))
    // An empty column list is skipped rather than passed to partitionBy.
    partitions.filterNot(_.isEmpty).foreach(p => writer = writer.partitionBy(p: _*))
    writer
  }
}
