/*
 * Reads the HOCON files given with -c/--conf, merges them with the default application config and
 * loads the result into a SchemaConfig, mapping kebab-case keys to camelCase fields. A loaded
 * config runs in a fixed order: Spark settings are applied, JDBC connections are registered under
 * their aliases, tables are generated or sanitized and written, checks not marked skip compare two
 * tables, suites run, and mapping tables are cleaned up. The shared connections map is cleared and
 * refilled on each processConnections call, so later steps in a run see only the latest jdbc list.
 */
package com.brimelix.mirage

import com.databricks.sdk.scala.dbutils.DBUtils
import com.brimelix.accelerator.database.{ DBDriver, DatabaseConnection }
import com.brimelix.mirage.config._
import com.brimelix.mirage.utils.{ CompareReport, MirageUtils, SparkApp, TableCompare }
import com.typesafe.config.ConfigFactory
import org.apache.commons.io.{ FileUtils, FilenameUtils }
import org.apache.commons.lang.StringUtils
import org.apache.log4j.Level
import org.apache.spark.sql.{ DataFrame, SparkSession }
import pureconfig.{ CamelCase, ConfigFieldMapping, ConfigSource, KebabCase }
import pureconfig.generic.ProductHint
import pureconfig.generic.auto._
import scopt.OParser

import java.io.File
import scala.collection.mutable
object Mirage extends SparkApp(appName = "Jarvis Mirage Toolkit") {
  private case class Config(
      conf: Seq[File] = Nil
  )

  /**
   * Exposes the inherited session implicitly so processSparkConfigSetting and the utility calls
   * can take it without passing it by hand.
   */
  private implicit val spk: SparkSession = spark
  /**
   * Connections keyed by alias, filled by processConnections; mutable and implicit so other code
   * in the run can read the same map.
   */
  implicit val connections: mutable.Map[String, DatabaseConnection] =
    mutable.Map[String, DatabaseConnection]()

  def main(args: Array[String]): Unit = {
    val builder = OParser.builder[Config]
    val configParser = {
      import builder._
      OParser.sequence(
          programName("mirage"),
          head("mirage", "0.1"),
          opt[Seq[File]]('c', "conf")
            .action((x, c) => c.copy(conf = x))
            .text("config files to generate tables with")
      )
    }

    OParser.parse(configParser, args, Config()) match {
      case Some(config) =>
        // With files a then b, the fold gives load().withFallback(b).withFallback(a): the default
        // config wins over b, and b wins over a, so later files override earlier ones; resolve()
        // then fills substitutions across the merged tree.
        val parsedConfig = config.conf
          .reverseMap(ConfigFactory.parseFile)
          .foldLeft(ConfigFactory.load())(
                (acc, n) => acc.withFallback(n)
          )
          .resolve()
        val source = ConfigSource.fromConfig(parsedConfig)

        // config keys are kebab-case, case class fields are camelCase
        implicit def hint[T]: ProductHint[T] = ProductHint[T](ConfigFieldMapping(CamelCase, KebabCase))

        val pureConf = source.load[SchemaConfig]
        // A failed load is logged and the JVM exits with -1, so no processing step runs on a
        // partial config.
        pureConf.left.foreach { err =>
          log.error(err.prettyPrint())
          System.exit(-1)
        }

        // Runs only when loading succeeded.
        pureConf.right.map(processSchemaConfig)

      case _ =>
      // arguments are bad, error message will have been displayed
    }

  }

  def processSchemaConfig(schemaConfig: SchemaConfig): Unit = {
    log.info(s"Processing $schemaConfig")

    schemaConfig.settings.foreach(processSparkConfigSetting)
    schemaConfig.jdbc.foreach(processConnections)

    schemaConfig.tables.foreach(_.foreach(processTable))

    // A check whose skip is unset counts as not skipped.
    schemaConfig.check.filterNot(c => c.skip.getOrElse(false)).foreach(processComparison)

    schemaConfig.suite.foreach(SuiteRunner.run)

    MirageUtils.cleanUpMappingTables()(spk)

  }

  def processConnections(jdbc: Seq[Connection]): Unit = {
    // Clearing first means a throw partway through the list leaves only the connections registered
    // before it.
    connections.clear()

    jdbc.foreach { c =>
      // A null or one-character alias is rejected before any connection is built.
      require(
          c.alias != null && c.alias.length >= 2,
          "Alias should not be null and the length of an alias should be at least two"
      )
      // Both 'memory' and 'view' are reserved, so either one throws instead of being registered.
      if (c.alias != "memory" && c.alias != "view")
        connections.put(
            c.alias,
            new DatabaseConnection(
                c.url,
                c.user,
                MirageUtils.getActualPassword(c.password)(spark, DBUtils.getDBUtils()),
                DBDriver.string2driver(c.driver),
                spark,
                c.extraOptions.getOrElse(Map())
            )
        )
      else {
        throw new IllegalArgumentException(
            "Connections cannot use 'memory' or 'view' as an alias, as those are reserved"
        )
      }

    }

  }

  def processTable(table: Table): Unit = {
    // A table either sanitizes or generates; at most one of sanitize and elements may be set.
    require(
        table.sanitize.isEmpty || table.elements.isEmpty,
        "elements and sanitize can't both be specified, as we can only generate or sanitize data\nAs an alternative " +
          "you can chain the operations using 2 separate tables.\nNote it is wiser to use a 'memory' table for sanitization, as " +
          "statistics are collected from it first."
    )
    log.setLevel(Level.INFO)

    if (table.sanitize.nonEmpty) {
      TableSanitizer.processTable(table)
    } else {
      val location = table.location
      val sink = table.sink

      // Exactly one of location and sink must be set; a bare location such as "/tmp/out" becomes
      // Sink(path = "/tmp/out"), while both or neither throw.
      val unifiedSink = (location, sink) match {
        case (None, Some(_)) => table.sink.get
        case (None, None) =>
          throw new IllegalArgumentException(
              s"One of either location or sink is required for a table. Table '${table.name}' has neither"
          )
        case (Some(loc), None) => Sink(path = loc)
        case (Some(_), Some(_)) =>
          throw new IllegalArgumentException(
              s"Only one of either location or sink can be specified, you provided both for table ${table.name}"
          )
      }

      table.name.foreach(
          name => log.info(s"Processing table ${name}, writing to location ${unifiedSink.path}")
      )

      val tableDF: DataFrame = table.toDF()
      unifiedSink.writeData(tableDF)
      // Mapping tables are cleaned after each written table, as well as once at the end of
      // processSchemaConfig.
      MirageUtils.cleanUpMappingTables()(spk)
    }
  }

  def processComparison(config: Check): CompareReport = {
    require(!config.skip.getOrElse(false), "We can't compare a skipped test")
    // Held in vars because ignored columns are dropped from both sides further down.
    var left = MirageUtils.loadTableFile(config.left)
    var right = MirageUtils.loadTableFile(config.right, side = "right")

    // Keys are split on commas with optional trailing whitespace, so "id, date" gives ["id",
    // "date"], and an empty string gives none.
    val keys = config.keys.split(",\\s*").filter(_.nonEmpty)
    require(keys.nonEmpty, "parameter keys must be specified")

    val diffLocation = config.diff.map { location =>
      require(
          location.endsWith(".csv") || location.endsWith(".parquet"),
          "diff output file must have suffix .csv or .parquet"
      )
      location
    }

    require(
        keys.nonEmpty,
        "There must be a set of keys provided that can be used to uniquely identify records, \\notherwise misleading defects may be found"
    )

    // Ignore names are lowercased, so the key clash check below and the column match ignore case.
    val ignoreCols = config.ignores.getOrElse(Seq.empty).map(_.toLowerCase)

    if (ignoreCols.nonEmpty) {
      require(
          !ignoreCols.exists(keys.map(_.toLowerCase).contains),
          "can't ignore columns that contain keys in left and right table"
      )
    }

    // Only ignored names that match a column on that side are dropped; names missing from a table
    // are passed over silently.
    left = left.drop(ignoreCols.intersect(left.columns.map(_.toLowerCase)): _*)
    right = right.drop(ignoreCols.intersect(right.columns.map(_.toLowerCase)): _*)

    val report = TableCompare.compare(left, right, keys, diffLocation, config.name)

    val res = report.summary

    val header = s"""
         |LEFT: ${config.left}
         |RIGHT: ${config.right}
         |
         |""".stripMargin
    // A failed report with an out file set writes the header and summary there; with no out file
    // the summary is logged, and an empty summary is logged as an error.
    config.out match {
      case Some(f) if !report.passed =>
        FileUtils
          .writeStringToFile(new File(FilenameUtils.separatorsToSystem(f)), header + res.get, "utf-8")
      case Some(_) if res.nonEmpty =>
        log.info(s"Test ${config.name} passed, so nothing to log")
      case Some(_) if res.isEmpty =>
        log.error("Unfortunately, the report file is empty, so nothing written")
      case None if res.nonEmpty => log.info(header + res.get)
      case None if res.isEmpty =>
        log.error("Unfortunately, the report file is empty, so nothing written")
    }

    report
  }

  /**
   * Settings are applied in list order, so a repeated key ends with its last value; a blank key
   * throws before it is set.
   */
  def processSparkConfigSetting(sparkConfs: Seq[SparkConfSetting])(implicit spk: SparkSession): Unit = {
    val conf = spk.conf
    sparkConfs.foreach(c => {
      require(StringUtils.isNotBlank(c.key), "keys within Mirage settings cannot be null or empty")
      conf.set(c.key, c.value)
    })
  }
}
