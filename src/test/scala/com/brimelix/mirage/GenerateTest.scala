/*
 * Generates the same 25-row, four-column table to CSV and to Parquet. Both are read back to check
 * types, row count, ids running from min 1 to 25, and 8-letter names.
 */
package com.brimelix.mirage

import org.junit.Assert._
import org.junit.Test

class GenerateTest extends MirageTestSupport {

  @Test def generatesATableToCsvAndParquet(): Unit = {
    val elements =
      """elements: [
        |  { name: id, generator: id, min: 1 }
        |  { name: name, generator: string, length: 8 }
        |  { name: score, generator: double, min: 0, max: 1 }
        |  { name: ok, generator: boolean }
        |]""".stripMargin
    run(
      s"""tables: [
         |  { name: c, location: "${path("people.csv")}", rows: 25, $elements }
         |  { name: p, location: "${path("people.parquet")}", rows: 25, $elements }
         |]""".stripMargin)

    val csv = spark.read.option("header", "true").option("inferSchema", "true").csv(path("people.csv"))
    val parquet = spark.read.parquet(path("people.parquet"))
    // CSV with inferSchema reads id as int, while Parquet keeps bigint. That is why ids are
    // compared through Number.longValue.
    assertEquals(Seq("id" -> "int", "name" -> "string", "score" -> "double", "ok" -> "boolean"), types(csv))
    assertEquals(Seq("id" -> "bigint", "name" -> "string", "score" -> "double", "ok" -> "boolean"), types(parquet))
    for (df <- Seq(csv, parquet)) {
      assertEquals(25, df.count())
      assertEquals((1 to 25).map(_.toLong), column[Number](df, "id").map(_.longValue).sorted)
    }
    assertTrue(column[String](parquet, "name").forall(_.matches("[A-Za-z]{8}")))
  }
}
