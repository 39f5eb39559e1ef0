package com.brimelix.mirage

import org.apache.spark.sql.types._

package object config {

  /**
   * Describes a single data field that will be generated
   *
   * @param name                The name of the field.
   * @param generator           The type of the generated field. Can be one of `oneOf`,
   *                            `regex`, `pastDate`, `futureDate`, `increment`, `uuid`. If this value is empty,
   *                            then you may want to mark this as a nested field and try providing the
   *                            `generators` field below.
   * @param regex               if the [[generator]] is [[Generators.regex]], then this field should
   *                            be a regex string
   * @param length              if the [[generator]] is [[Generators.increment]], then this
   *                            field should mark the maximum length of the increment before it loops
   *                            back to the starting value (`1`). If the generator is one of
   *                            [[Generators.struct]] or [[Generators.list]],
   *                            then this field should indicate the number of elements in the respective struct
   *                            or array.
   * @param min                 The minimum value of the generated field.
   * @param max                 The maximum value of the generating field.
   * @param transform           The transformation, if any, from the rest of the row.
   * @param path                If the [[generator]] is [[Generators.copy]],
   *                            then you must supply this path.
   * @param resultType          The Spark SQL type of the generated field. Can be one of `string`, `date` or `int`. Provide this if you'd like to have typed data.
   * @param start               If the [[generator]] is [[Generators.date]] or [[Generators.timestamp]],
   *                            then this field must indicate the starting date value (inclusive).
   * @param end                 If the [[generator]] is [[Generators.date]] or [[Generators.timestamp]],
   *                            then this field must indicate the end date value (inclusive).
   * @param items               If the [[generator]] is [[Generators.oneOf]], then this
   *                            field must contain one or more values to pick from. If the [[generator]]
   *                            is [[Generators.decimal]], then this field should contain 2 values,
   *                            the precision and the scale respectively.
   * @param nulls               fraction of nulls to add to the data 0.0 <= x <= 1.0
   * @param transforms          If the [[generator]] is [[Generators.chain]], provide a
   *                            list of transform names which are applied in order of first to last.
   * @param generators          The child fields ([[generator]] is one of
   *                            [[Generators.chain]], [[Generators.list]],
   *                            [[Generators.struct]]).
   */
  case class Field(name: String, generator: String, regex: Option[String], length: Option[Int], min: Option[Double],
                   max: Option[Double], transform: Option[String], path: Option[String],
                   resultType: Option[String] = Some("string"), start: Option[String], end: Option[String],
                   items: Option[String], nulls: Option[Double], transforms: Option[Seq[String]],
                   generators: Option[Seq[Field]])

  case class Transform(name: String, transform: String)

  case class Sanitizer(name: String, source: String, sanitizer: String, spec: Field, group: Option[String])

  case class Check(left: String, right: String, keys: String, out: Option[String], diff: Option[String], name: Option[String], ignores: Option[Seq[String]], skip: Option[Boolean])
  case class Suite(checks: Seq[Check], report: Option[String]) {
    // Throws IllegalArgumentException when the suite is built with an empty checks list, so every
    // Suite holds at least one Check.
    require(checks.nonEmpty, "Empty suites are not allowed, please provide at least one 'check' instead")
  }

  case class SparkConfSetting(key: String, value: String)

  case class Connection(url: String, user: String, password: String, driver: String,
                        alias: String, extraOptions: Option[Map[String, String]] = None)

  /**
   * @param tables a collection of [[Table]] entries.
   * @param check A [[Check]] object to indicate that you'd like to perform a diff operation.
   * @param suite A [[Suite]] of checks to run.
   * @param jdbc A collection of JDBC connection details.
   * @param settings Spark configuration settings.
   */
  case class SchemaConfig(tables: Option[Seq[Table]], check: Option[Check], suite: Option[Suite],
                          jdbc: Option[Seq[Connection]], settings: Option[Seq[SparkConfSetting]]) {
    // Construction throws IllegalArgumentException unless at least one of tables, check, suite or
    // settings is present; jdbc is not part of this test, so a config holding only jdbc entries is
    // rejected.
    require(tables.nonEmpty || check.nonEmpty || suite.nonEmpty || settings.nonEmpty,
      "Either we're doing a data result comparison (requires 'check' param), a test suite (requires 'suite' param), config settings (requires 'settings' param), or tables (requires 'tables' param) are specified to indicate we're generating new data")
  }

  object SchemaConfig {

    /**
     * Converts a [[StructField]] to its equivalent mirage setting string
     */
    def dataTypeToGeneratorString(s: StructField): String = {
      "{ name: " + (if (s.name.isEmpty) "\"\"" else s.name) + ", generator: " + (s.dataType match {
        // Precision and scale travel in items as one quoted string, matching the decimal form of
        // Field.items; DecimalType(10, 2) gives items: "10,2".
        case dt: DecimalType => "decimal, items: \"" + dt.precision + "," + dt.scale + "\""
        // Recurses into each child field, so nested structs come out as nested generator lists.
        case st: StructType => "struct, generators: [" + st.fields.map(dataTypeToGeneratorString).mkString(",") + "]"
        // The element type is wrapped in a StructField with an empty name, which is written out as
        // name: "" so the element entry still parses. Every array is emitted with a fixed length
        // of 5.
        case at: ArrayType => "array, length: 5, generators: [" + dataTypeToGeneratorString(StructField("", at.elementType)) + "]"
        // Any other type falls back to its lowercased Spark SQL name, e.g. IntegerType gives "int"
        // and DateType gives "date".
        case dt => dt.sql.toLowerCase()
      }) + " }"
    }

    /**
     * Generates a [[SchemaConfig]] string from an existing [[StructType]]
     */
    def configStringFromSchema(schema: StructType, name: String, location: String, rows: Long): String =
      // The location is quoted while the name and rows are not. Elements are joined with a newline
      // and six spaces so that each one lines up under the first after stripMargin.
      s"""
         |tables: [
         |  {
         |    name: $name
         |    location: "$location"
         |    rows: $rows
         |    elements: [
         |      ${schema.map(dataTypeToGeneratorString).mkString(",\n      ")}
         |    ]
         |  }
         |]
         |""".stripMargin
  }

}
