// Replacement for the maker's Spark helper library, which no registry serves: only the members
// that Mirage calls, written from its callers.
package com.brimelix.utils

import org.apache.spark.sql.{Column, DataFrame, Dataset}

import scala.language.implicitConversions

object SparkUtils {

  class DatasetFunctions(ds: Dataset[_]) {
    /** Renames each (name, newName) pair in turn. */
    def withColumnsRenamed(pairs: Seq[(String, String)]): DataFrame =
      pairs.foldLeft(ds.toDF()) { case (df, (name, newName)) => df.withColumnRenamed(name, newName) }

    /** Adds or replaces each (name, column) pair in turn, so a later pair sees the earlier ones. */
    def withColumns(pairs: Seq[(String, Column)]): DataFrame =
      pairs.foldLeft(ds.toDF()) { case (df, (name, column)) => df.withColumn(name, column) }
  }

  implicit def ds2DatasetFunctions(ds: Dataset[_]): DatasetFunctions = new DatasetFunctions(ds)
}
