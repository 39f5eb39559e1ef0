/*
 * Builds a Spark schema from paired field names and DDL type strings, and merge joins several
 * single-value generators into one whose generated sequence follows item order.
 */
package com.brimelix.mirage.generators

import org.apache.spark.sql.types.{DataType, StructField, StructType}

trait MultiColumnSchema {
  def schema: StructType
}

abstract class MultiColumnGenerator(val fieldNames: Seq[String], val dataTypes: Seq[String]) extends
  Generator[Seq[Any]] with MultiColumnSchema {

  override def schema: StructType = {
    // zip drops unpaired trailing names or types when the lengths differ.
    StructType(fieldNames.zip(dataTypes).map { case (f, d) =>
      StructField(f, DataType.fromDDL(d))
    }.toArray)
  }

}

object MultiColumnGenerator {

  case class MergeItem(name: String, generator: Generator[_], dataType: String)

  def merge(items: MergeItem*): MultiColumnGenerator = {
    new MultiColumnGenerator(items.map(_.name), items.map(_.dataType)) {
      // Each call asks every item's generator for one value.
      def generate: Seq[Any] = {
        items.map{ item =>
          item.generator.generate
        }
      }
    }
  }

}
