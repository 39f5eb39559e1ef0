package com.brimelix.mirage.utils

import scala.collection.mutable

import com.databricks.sdk.scala.dbutils.DBUtils
import com.brimelix.accelerator.database.DatabaseConnection
import com.brimelix.mirage.config._
import com.brimelix.mirage.generators.MappingGenerator.MappingTablePrefix
import com.brimelix.mirage.Mirage
import com.typesafe.config.{ConfigFactory, ConfigRenderOptions}
import org.apache.commons.io.FilenameUtils
import org.apache.spark.sql.{DataFrame, Dataset, SparkSession}
import pureconfig.{ConfigFieldMapping, ConfigSource, ConfigWriter, CamelCase, KebabCase}
import pureconfig.generic.ProductHint
import pureconfig.generic.auto._

object MirageUtils {

  /**
    * Drops every temporary view whose name starts with the mapping table prefix.
    */
  def cleanUpMappingTables()(implicit spark: SparkSession): Unit = {
    import spark.implicits._
    spark.sql("SHOW TABLES")
      .where('isTemporary and 'tableName.startsWith(MappingTablePrefix))
      .select('tableName)
      .as[String]
      .collect()
      .foreach(spark.catalog.dropTempView)
  }

  /**
    * Modified implementation of Dataset.showString() that just returns the pretty-printed string of a DataFrame rather than printing it.
    *
    * @param df
    * The DataFrame to render.
    * @param numRows
    * The number of rows to show; must be at least 1.
    * @param truncate
    * The maximum width of a cell; must be at least 1.
    * @return
    * The rendered table.
    */
  def showString(df: DataFrame, numRows: Int = 20, truncate: Int = 20): String = {
    require(truncate > 0, "can't have a truncate less than 1")
    require(numRows > 0, "need to output at least 1 row")
    // One extra row is fetched so hasMoreData can tell whether the output was cut short without
    // counting the whole DataFrame.
    val takeResult = df.take(numRows + 1)

    val hasMoreData = takeResult.length > numRows
    val data = takeResult.take(numRows)
    val nl = System.lineSeparator()
    val columnNames = df.columns

    def format(table: Seq[Seq[Any]]): String = {
      if (table.isEmpty) {
        ""
      } else {
        // For array values, replace Seq and Array with square brackets
        val cells = table.map { row =>
          row.map {
            case null => "null"
            case binary: Array[Byte] => binary.map("%02X".format(_)).mkString("[", " ", "]")
            case array: Array[_] => array.mkString("[", ", ", "]")
            case seq: Seq[_] => seq.mkString("[", ", ", "]")
            case cell => cell.toString
          }
        }
        // Width of each column: the longest rendered cell, capped at `truncate`
        val colSizes = cells.map(_.map(_.length)).transpose.map(v => Math.min(v.max, truncate))

        val rows = cells.map(formatRow(_, colSizes))

        formatRows(rowSeparator(colSizes), rows)
      }
    }

    def formatRows(rowSeparator: String, rows: Seq[String]): String = {
      // The first row holds the column names
      val sb = StringBuilder.newBuilder
        .append(rowSeparator).append(nl)
        .append(rows.head).append(nl)
        .append(rowSeparator).append(nl)

      rows.tail.foreach { row =>
        sb.append(row)
        sb.append(nl)
      }
      sb.append(rowSeparator)

      // For Data that has more than "numRows" records
      if (hasMoreData) {
        val rowsString = if (numRows == 1) "row" else "rows"
        sb.append(s"${nl}only showing top $numRows $rowsString$nl")
      }

      sb.toString
    }

    // For cells that are beyond `truncate` characters, replace it with the
    // first `truncate-3` and "..."
    def formatRow(row: Seq[String], colSizes: Seq[Int]): String = {
      val contents = row.zip(colSizes).map {
        // A width of 0 only happens when the header and every cell in the column are empty.
        case (_, colSize) if colSize == 0 => ""
        // With truncate below 4 there is no room for "...", so the cell is cut hard and not
        // padded.
        case (content, _) if content.length > truncate && truncate < 4 => content.substring(0, truncate)
        case (content, colSize) if content.length > truncate =>
          val truncated = content.substring(0, truncate - 3) + "..."
          s"%-${colSize}s".format(truncated)
        case (content, colSize) => s"%-${colSize}s".format(content)
      }
      contents.mkString("|", "|", "|")
    }

    def rowSeparator(colSizes: Seq[Int]): String = colSizes.map("-" * _).mkString("+", "+", "+")

    // The column names go first so formatRows can treat rows.head as the header. The table
    // therefore always has at least one row.
    format((columnNames: Seq[String]) :: data.map(_.toSeq).toList ::: Nil)
  }

  /**
    * Returns the part of the string before the first ':', if there is one.
    */
  def alias( s: String ) :Option[String] =  {
    val endAlias = s.indexOf(':')
    // A string with no ':' gives None. A leading ':' gives Some("").
    if (endAlias == -1) {
      None
    } else {
      Some(s.substring(0,endAlias))
    }
  }

  /**
   * Charset.forName throws if the encoding name is unknown.
   */
  def strToByte( str: String, encoding: String ): Array[Byte] = str.getBytes(java.nio.charset.Charset.forName(encoding))

  /**
    * Load a table through the reader chosen for the given file and side.
    */
  def loadTableFile(file: String, side: String = "left")
                   (
                     implicit spark: SparkSession,
                     connections: mutable.Map[String, DatabaseConnection] = Mirage.connections
                   ): DataFrame = {
    val reader: TableSourceReader = tableReaderFactory.getTableReader(file, side)(connections)
    reader.read()
  }

  implicit class DatasetGeneralFunctions(val ds: Dataset[_]) {
    /**
     * Write a Dataset to a distributed set of CSV files, and then merge the part files into a single CSV.
     *
     * @param path
     * The location where you would like the file to be written, e.g. /home/user/results/summary.csv.
     */
    def exportCsv(path: String): Unit = {
      require(
        path.endsWith(".csv"),
        s"exportCsv only supports writing to files ending in .csv, you provided $path"
      )
      // Replace \ with / if we're on Windows. Otherwise no effect.
      val fileName = FilenameUtils.separatorsToSystem(path).replaceAllLiterally("\\", "/")
      val spark = ds.sparkSession
      // Spark writes a directory, so the data goes to a sibling "<path>_temporary" directory
      // first.
      val filePath = fileName + "_temporary"
      ds.
        coalesce(1).
        write.option("header", "false").
        mode("overwrite").
        csv(filePath)

      // The single part file is found by reading the folder back. head throws if no ".csv" file
      // was written.
      val writtenFile = spark.read.csv(filePath).inputFiles.filter(_.endsWith(".csv")).head
      // 14 is the length of ".csv_temporary". For "/out/summary.csv_temporary/part-00000.csv" this
      // gives the folder "/out/summary.csv_temporary" and the target "/out/summary.csv".
      val writtenFolder = writtenFile.substring(0, writtenFile.indexOf(".csv_temporary") + 14)
      val intendedLocation = writtenFile.substring(0, writtenFile.indexOf(".csv_temporary")) + ".csv"

      FileUtils.mergeAndDelete(spark, writtenFolder, intendedLocation, ds.columns.mkString(","))
    }
  }

  /**
   * Convert a HOCON configuration in String form into a configuration case class. This is designed
   * to work with the output of caseClassToHocon[T].
   *
   * @param conf
   * The HOCON config for a table in String form.
   *
   * @return
   * The SchemaConfig representation of the provided string.
   */
  def configFromString(conf:String):SchemaConfig = {
    /**
     * Implicit hint to tell PureConfig to map camelCase to kebab-case
     */
    implicit def hint[T]: ProductHint[T] = ProductHint[T](ConfigFieldMapping(CamelCase, KebabCase))

    val source = ConfigSource.fromConfig(ConfigFactory.parseString(conf))
    source.load[SchemaConfig] match {
      case Left(failures) => throw new RuntimeException(failures.prettyPrint())
      case Right(value) => value
    }
  }

  /**
   * Parse a HOCON table configuration in String form into a Table case class. This is designed
   * to work with the output of caseClassToHocon[T].
   *
   * @param conf
   * The HOCON config for a table in String form.
   */
  def tablesFromConfigString(conf:String):Seq[Table] = configFromString(conf).tables.get

  /**
   * Consumes a case class and returns a string representation of the case class as HOCON.
   *
   * @param caseClassInstance
   * An instance of a case class that Pureconfig knows how to write, natively or because you've
   * provided a ConfigWriter for it. For example, an instance of SchemaConfig or Table.
   *
   * @return
   * The HOCON representation of the provided case class instance.
   */
  def caseClassToHocon[T: ConfigWriter]( caseClassInstance: T): String ={
    // Rendered as formatted HOCON without origin comments, so configFromString can parse the
    // output back.
    val options = ConfigRenderOptions.defaults.setJson(false).setOriginComments(false).setComments(true).setFormatted(true)
    ConfigWriter[T].to(caseClassInstance).render(options)
  }

  /**
   * Utility function for dereferencing passwords. There are 3 types of password:
   * - plaintext
   * - jceks: for referencing a password that's been placed in a Hadoop credential keystore
   * - secrets: for referencing a password that's been placed in Databricks Secrets
   *
   * @param pass
   * The password as found in the configuration.
   *
   * @param spark
   * A SparkSession. It must be non-null if using a jceks password.
   * 
   * @param dbUtils
   * A DBUtils instance. It must be non-null if using a secrets password.
   *
   * @return
   * The plaintext password.
   */
  def getActualPassword(pass:String)(implicit spark:SparkSession = null, dbUtils:DBUtils=null) : String = {
    pass match {
      case p if p.startsWith("jceks:") =>
        require(spark != null,
          "A SparkSession must be available in order to process 'jceks' password type")
        // 6 is the length of "jceks:"; what remains is the alias looked up in the Hadoop
        // credential providers.
        val passKey = p.substring(6)
        val hadoopPassword = spark.sparkContext.hadoopConfiguration.getPassword(passKey)
        hadoopPassword match {
          // A missing alias comes back as null and is turned into an error naming the configured
          // reference.
          case null => throw new RuntimeException("null password provided for jceks, under value " + p)
          case c => new String(c)
        }
      case p if p.startsWith("secrets:") =>
        require(dbUtils != null,
          "A DBUtils instance must be available in order to process 'secrets' password type")
        require( p.contains("key:"),
          """Databricks secrets also require key specified via `key:`, e.g. "secrets:scope,key:keyname"""")
        // Each comma-separated part is stripped up to its first ':'. "secrets:scope,key:keyname"
        // gives scope "scope" and key "keyname". Anything other than exactly two parts fails with
        // a MatchError.
        val Array(scope,key) = p.split(',').map( s => s.substring(s.indexOf(':') + 1))
        dbUtils.secrets.get(scope, key)
      case _ => pass
    }
  }

}
