/*
 * Builds Spark rows by calling each field's generator in order, paired with a schema parsed from
 * each field's DDL type string.
 */
package com.brimelix.mirage.generators

import org.apache.spark.sql.Row
import org.apache.spark.sql.types._
import org.apache.spark.sql.catalyst.expressions.GenericRowWithSchema

case class GenInfo(name: String, gen: Generator[_], returnType: String)

case class StructGenerator(values: Seq[GenInfo]) extends Generator[Row] {
  require(values.nonEmpty, "Need at least 1 field within a struct")
  val schema: StructType = StructType(values.map(gi => StructField(gi.name, DataType.fromDDL(gi.returnType))))

  override def generate: Row = {
    // Order must match the schema's fields.
    val generated = values.map(_.gen.generate).toArray
    new GenericRowWithSchema(generated, schema)
  }
}
