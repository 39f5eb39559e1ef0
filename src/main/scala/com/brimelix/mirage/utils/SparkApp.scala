package com.brimelix.mirage.utils

import org.apache.log4j.Logger
import org.apache.spark.sql.SparkSession

/**
 * Base of a Spark application: a session by the application's name, its master taken from
 * spark.master as spark-submit (or a -Dspark.master system property) sets it, Hive support so that
 * hive: tables outlast the run (locally Spark's embedded metastore), and a logger.
 */
abstract class SparkApp(appName: String) {
  @transient lazy val log: Logger = Logger.getLogger(getClass)

  lazy val spark: SparkSession = SparkSession.builder().appName(appName).enableHiveSupport().getOrCreate()
}
