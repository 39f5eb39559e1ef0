package com.brimelix.mirage

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path}

import org.apache.spark.sql.{DataFrame, Row, SparkSession}

object MirageTestSupport {
  // hive: tables go to a fresh warehouse, set before the first test starts the session
  System.setProperty("spark.sql.warehouse.dir", Files.createTempDirectory("mirage-warehouse").toString)
}

/** Runs configs the way a user does: written to files and handed to Mirage.main with -c. */
trait MirageTestSupport {
  MirageTestSupport
  lazy val spark: SparkSession = Mirage.spark
  lazy val tmp: Path = Files.createTempDirectory("mirage-test")

  def path(name: String): String = tmp.resolve(name).toString

  def run(configs: String*): Unit = {
    val files = configs.map(c => Files.write(Files.createTempFile(tmp, "conf", ".conf"), c.getBytes(UTF_8)))
    Mirage.main(Array("-c", files.mkString(",")))
  }

  def rows(table: String): Seq[Row] = spark.table(table).collect().toSeq

  def column[T](df: DataFrame, name: String): Seq[T] = df.select(name).collect().map(_.getAs[T](0)).toSeq

  def types(df: DataFrame): Seq[(String, String)] = df.schema.map(f => f.name -> f.dataType.simpleString)

  def read(file: String): String = new String(Files.readAllBytes(java.nio.file.Paths.get(file)), UTF_8)
}
