/*
 * Tests sanitizing a sourced table. people is generated into memory, and sanitized copies it to
 * memory:clean with a new column derived from name, then returns (old, new) for each row. The
 * oneone, onemany and manyone kinds are told apart by how distinct new values relate to distinct
 * old values. Further tests cover grouped sanitizers, every sink read back as the next table's
 * source, and refused configs.
 */
package com.brimelix.mirage

import org.junit.Assert._
import org.junit.Test

class SanitizeTest extends MirageTestSupport {

  private val people =
    """{ name: people, location: "memory:people", rows: 40, elements: [ { name: id, generator: id }
      |  { name: name, generator: select, items: "ann, bob, cat, dan, eve, fay" }
      |  { name: city, generator: select, items: "x1, x2, x3, x4, x5" }
      |  { name: other, generator: select, items: "bob, cat, zed" } ] }""".stripMargin

  private def sanitized(sanitizers: String, extra: String = ""): Seq[(String, String)] = {
    run(s"""tables: [ $people
           |  { name: clean, source: "memory:people", location: "memory:clean", sanitize: [ $sanitizers ]\n$extra } ]""".stripMargin)
    // Sanitizing must keep all 40 source rows.
    assertEquals(40, spark.table("clean").count())
    rows("clean").map(r => r.getAs[String]("name") -> r.getAs[String]("new"))
  }

  private def sanitizer(kind: String, source: String = "name", name: String = "new", group: String = "") =
    // Each sanitizer fills its column with 5-letter strings from the string spec. group, when
    // given, is appended as an extra key.
    s"{ name: $name, source: $source, sanitizer: $kind, spec: { name: x, generator: string, length: 5 } $group }\n"

  @Test def oneoneGivesEachValueItsOwnNewValue(): Unit = {
    // Among distinct pairs, each old name appears once and each new value once, so the mapping is
    // one to one and never keeps a value.
    val pairs = sanitized(sanitizer("oneone")).distinct
    assertEquals(pairs.map(_._1).distinct.size, pairs.size)
    assertEquals(pairs.size, pairs.map(_._2).distinct.size)
    assertTrue(pairs.forall { case (old, replaced) => replaced.matches("[A-Za-z]{5}") && old != replaced })
  }

  @Test def onemanyGivesEveryRowAValue(): Unit = {
    val pairs = sanitized(sanitizer("onemany"))
    assertTrue(pairs.forall(_._2.matches("[A-Za-z]{5}")))
    // There are more distinct new values than names, so the same name gets different values in
    // different rows.
    assertTrue(pairs.map(_._2).distinct.size > pairs.map(_._1).distinct.size)
  }

  @Test def manyoneSharesFewerValues(): Unit = {
    val pairs = sanitized(sanitizer("manyone")).distinct
    assertEquals(pairs.map(_._1).distinct.size, pairs.size)
    // There are fewer distinct new values than names, so some names share one. Even a one-row
    // source still gets a generated value.
    assertTrue(pairs.map(_._2).distinct.size < pairs.size)
    run(s"""tables: [ { name: one, source: "query:select 'ann' as name", location: "memory:one", sanitize: [ ${sanitizer("manyone")} ] } ]""")
    assertTrue(rows("one").head.getString(1).matches("[A-Za-z]{5}"))
  }

  @Test def groupSharesOneMappingThenTransformsAndDrops(): Unit = {
    // Both sanitizers share group people, so name and other map through one table. The overlapping
    // values bob and cat get the same replacement in either column. The loud transform reads new,
    // and city is dropped.
    sanitized(sanitizer("oneone", group = ", group: people") + sanitizer("oneone", "other", "other_new", ", group: people"),
      """transforms: [ { name: loud, transform: "upper(new)" } ], drops: [ city ]""")
    val df = spark.table("clean")
    // Sanitized columns follow the kept source columns, and transformed columns come last.
    assertEquals(Seq("id", "name", "other", "new", "other_new", "loud"), df.columns.toSeq)
    val mapping = df.collect().flatMap(r => Seq(r.getString(1) -> r.getString(3), r.getString(2) -> r.getString(4))).distinct
    assertEquals(mapping.map(_._1).distinct.length, mapping.length)
    assertEquals(mapping.length, mapping.map(_._2).distinct.length)
    assertTrue(df.collect().forall(r => r.getString(5) == r.getString(3).toUpperCase))
  }

  @Test def everySinkIsReadBackByItsSource(): Unit = {
    // Each table's sink is read as the next table's source: memory, view, hive, Parquet, CSV,
    // partitioned JSON, and finally a query over the view back into memory.
    def copy(name: String, source: String, sink: String) = s"""{ name: $name, source: "$source", $sink }\n"""
    run(s"""tables: [ $people
           |${copy("v", "memory:people", """location: "view:people_view"""")}
           |${copy("h", "view:people_view", """location: "hive:people_csv"""")}
           |${copy("p", "hive:people_csv", s"""sink: { path: "${path("people.parquet")}", mode: overwrite }""")}
           |${copy("c", path("people.parquet"), s"""location: "${path("people.csv")}"""")}
           |${copy("j", path("people.csv"), s"""sink: { path: "${path("people_json")}", format: json, partitions: [ city ] }""")}
           |${copy("m", "query:select * from people_view where id < 10", """location: "memory:people_copy"""")}
           |]""".stripMargin)
    val original = rows("people").map(_.mkString(",")).toSet
    assertEquals(original, spark.read.parquet(path("people.parquet")).collect().map(_.mkString(",")).toSet)
    val csv = read(path("people.csv")).linesIterator.toSeq
    assertEquals("id,name,city,other", csv.head)
    // The CSV file has a header, then one line per original row, equal to that Row's mkString with
    // commas.
    assertEquals(original, csv.tail.toSet)
    val json = spark.read.json(path("people_json"))
    // city is a partition column, so it is rebuilt from the directory layout when the JSON is read
    // back.
    assertEquals(column[String](spark.table("people"), "city").toSet, column[String](json, "city").toSet)
    assertEquals(40, json.count())
    assertEquals((0L until 10L), rows("people_copy").map(_.getLong(0)).sorted)
  }

  @Test def refusals(): Unit = {
    // Each refused table follows people in the same list and must fail with a RuntimeException
    // whose message holds the given text.
    def refused(table: String): String = assertThrows(classOf[RuntimeException], () => run(s"tables: [ $people\n$table ]")).getMessage
    assertTrue(refused(s"""{ name: t, source: "memory:people", location: "memory:t", sanitize: [ ${sanitizer("twoway")} ] }""")
      .contains("There are only 3 sanitizer types allowed"))
    assertTrue(refused(s"""{ name: t, location: "memory:t", sink: { path: "memory:t" }, elements: [ { name: a, generator: int } ] }""")
      .contains("Only one of either location or sink can be specified"))
    assertTrue(refused(s"""{ name: t, source: "memory:people", location: "memory:t", elements: [ { name: a, generator: int } ],
                          | sanitize: [ ${sanitizer("oneone")} ] }""".stripMargin).contains("elements and sanitize can't both be specified"))
  }
}
