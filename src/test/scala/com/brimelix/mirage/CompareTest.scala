/*
 * Drives Mirage end to end through config strings. Tables are generated first, then check and
 * suite configs compare them, and the tests assert on report text, diff files, the suite summary
 * and the session state left behind. Each test passes its configs to run from MirageTestSupport.
 * Tables built by one run are still readable as memory:, view: or hive: sources by a later run in
 * the same session. A few tests call MirageUtils, SchemaConfig and Mirage directly, to cover
 * rendering, configs built from a schema and HOCON round trips.
 */
package com.brimelix.mirage

import java.io.File

import com.brimelix.mirage.config.SchemaConfig
import com.brimelix.mirage.utils.MirageUtils
import org.apache.spark.sql.types.StructType
import org.junit.Assert._
import org.junit.Test
import pureconfig.generic.auto._

class CompareTest extends MirageTestSupport {

  // memory:cl holds 20 rows (id 0 to 19, v, w = "a"); view:cr lacks ids 18 and 19, has an extra
  // id 99 and a changed v for id 3
  private def tables: String =
    // Every later table reads cl, which is listed first. cr is a query over it, and csv, pq and hv
    // are plain copies. The id values are generated and then cast to int by the transform.
    s"""tables: [
       |  { name: cl, location: "memory:cl", rows: 20, elements: [ { name: id, generator: id },
       |    { name: v, generator: int, min: 0, max: 3 }, { name: w, generator: select, items: "a" } ]
       |    transforms: [ { name: id, transform: "cast(id as int)" } ] }
       |  { name: cr, location: "view:cr", source: "query:select id, if(id = 3, v + 10, v) as v, w from cl where id < 18 union all select 99, 1, 'a'" }
       |  { name: csv, location: "${path("cl.csv")}", source: "memory:cl" }
       |  { name: pq, location: "${path("cl.parquet")}", source: "memory:cl" }
       |  { name: hv, location: "hive:cl_hive", source: "memory:cl" }
       |]""".stripMargin

  /**
   * The first run compares cl with its own CSV copy on key id. Since nothing differs, the test
   * expects no report file at all.
   */
  @Test def checkWritesReportAndDiffOnlyWhenTablesDiffer(): Unit = {
    run(tables, s"""check { name: same, left: "memory:cl", right: "${path("cl.csv")}", keys: "id", out: "${path("same.txt")}" }""")
    assertFalse(new File(path("same.txt")).exists)

    // This run reuses the tables from the previous run. With the compound key id, w, key values
    // appear in the report and diff file joined as in 99;;a. Setting diff asks for per-cell
    // differences in a CSV file.
    run(s"""check { name: diff, left: "memory:cl", right: "view:cr", keys: "id, w", out: "${path("diff.txt")}", diff: "${path("diff.csv")}" }""")
    val report = read(path("diff.txt"))
    // The report opens with an empty line and then names each side by its location.
    assertTrue(report.startsWith("\nLEFT: memory:cl\nRIGHT: view:cr\n"))
    assertTrue(report.contains("=== NO ISSUES FOUND WITH SCHEMA ==="))
    assertTrue(report.contains("Sample keys in RIGHT but not LEFT: [99;;a]"))
    assertTrue(report.contains("Sample keys in LEFT but not RIGHT: ") && report.contains("[18;;a]") && report.contains("[19;;a]"))
    // Only id 3 differs in v, with one mismatching row. cr adds 10 to v for that id, so the regex
    // captures the left digit d and requires the right value to be 1d. For example, L: 2 must pair
    // with R: 12.
    assertTrue(report, report.linesIterator.exists(_.matches("\\|v +\\|1 +\\|\\[L: (\\d) R: 1\\1\\] *\\|")))
    // The diff CSV has a header line, then one row for each missing key (18 and 19 missing on the
    // right, 99 on the left) and one row for the changed v of id 3, which makes 4 data lines.
    val diff = read(path("diff.csv")).linesIterator.toSeq
    assertEquals("key,columnName,leftVal,rightVal", diff.head)
    assertEquals(Set("18;;a,RIGHT_MISSING,,", "19;;a,RIGHT_MISSING,,", "99;;a,LEFT_MISSING,,"), diff.tail.filter(_.contains("MISSING")).toSet)
    assertEquals(4, diff.tail.size)
  }

  /**
   * One suite covers every reader and every outcome. The check helper builds one entry whose
   * report goes to name.txt, so each check leaves its own file.
   */
  @Test def suiteSummarizesEachCheckThroughEveryReader(): Unit = {
    def check(name: String, left: String, right: String, extra: String = "", keys: String = "id") =
      s"""{ name: $name, left: "$left", right: "$right", keys: "$keys", out: "${path(name + ".txt")}" $extra }"""
    // Each of the two key columns is null in one row. The nullkeys check passes only if keys with
    // null parts still pair up between identical sides.
    val nullKeys = "query:select 1 as id, cast(null as string) as a, 'x' as b union all select 2, 'x', null"
    // In the ignored check, v is shifted by one on the right, but ignores lists it as V, and a
    // PASS is expected. In the both check, a column is added, v is widened to bigint and w becomes
    // b. The skipped check is marked skip.
    run(tables,
      s"""suite {
         |  report: "${path("suite.txt")}"
         |  checks: [
         |    ${check("files", path("cl.csv"), path("cl.parquet"))}
         |    ${check("views", "hive:cl_hive", "query:select * from cl")}
         |    ${check("ignored", "memory:cl", "query:select id, v + 1 as v, w from cl", """, ignores: ["V"]""")}
         |    ${check("schema", "memory:cl", "query:select w, v, id from cl")}
         |    ${check("data", "memory:cl", "view:cr", s""", diff: "${path("data.parquet")}"""")}
         |    ${check("both", "memory:cl", "query:select 1 as added, id, cast(v as bigint) as v, 'b' as w from cl")}
         |    ${check("skipped", "memory:cl", "view:cr", ", skip: true")}
         |    ${check("nullkeys", nullKeys, nullKeys, keys = "a, b")}
         |  ]
         |}""".stripMargin)

    // Timings vary, so the " - n sec" tail is stripped from each line. For example, "PASS - files
    // - 1.23 sec" becomes "PASS - files".
    val summary = read(path("suite.txt")).linesIterator.map(_.replaceAll(" - [0-9.E-]+ sec", "")).toSeq
    // skipped appears nowhere in the expected summary. The schema check only reorders columns, so
    // it fails on schema alone.
    assertEquals(Seq("PASS - files", "PASS - views", "PASS - ignored", "FAIL - schema: Schema Issues",
      "FAIL - data: Data Issues", "FAIL - both: Schema and Data Issues", "PASS - nullkeys"), summary)
    assertTrue(read(path("schema.txt")).contains("Schema column names/order don't match up!"))
    val both = read(path("both.txt"))
    assertTrue(both.contains("Type mismatch: v in LEFT has type IntegerType and in RIGHT has type LongType"))
    // w differs in all 20 rows, a on the left and b on the right.
    assertTrue(both.contains("|w         |20   |[L: a R: b]|"))
    // The data check compares cl with cr again, so the Parquet diff holds the same 4 rows as the
    // CSV diff in the first test.
    assertEquals(4, spark.read.parquet(path("data.parquet")).count())
    assertFalse(new File(path("skipped.txt")).exists)
  }

  /**
   * A null cell renders as the text null, and each column is padded to its widest rendered cell.
   * So y gets width 4 from null, not 1 from its header. Line separators are normalized before
   * comparing.
   */
  @Test def showStringPadsToTheRenderedCells(): Unit = {
    import spark.implicits._
    val df = Seq(("a", null: String)).toDF("x", "y")
    assertEquals("+-+----+\n|x|y   |\n+-+----+\n|a|null|\n+-+----+", MirageUtils.showString(df).replace(System.lineSeparator(), "\n"))
  }

  @Test def settingsAreAppliedToTheSession(): Unit = {
    // A settings entry is expected to end up in the shared session's runtime config.
    run("""settings: [ { key: "spark.mirage.test.flag", value: "on" } ]""")
    assertEquals("on", spark.conf.get("spark.mirage.test.flag"))
  }

  @Test def laterConfigFileWinsAndSubstitutesAcrossFiles(): Unit = {
    // Two files are passed. The second sets count = 3 and defines gen, which the first file uses.
    // Ids 0, 1 and 2 show that the later file's count wins and that substitution reaches across
    // files.
    run("""count = 5
          |tables: [ { name: m, location: "memory:merged", rows: ${count}, elements: [ { name: id, generator: ${gen} } ] } ]""".stripMargin,
      "count = 3\ngen = id")
    assertEquals(Seq(0L, 1L, 2L), rows("merged").map(_.getLong(0)).sorted)
  }

  @Test def refusals(): Unit = {
    // Each refused config must throw IllegalArgumentException whose message holds the given text.
    // The first case ignores ID in upper case against key id.
    def refused(config: String): String = assertThrows(classOf[IllegalArgumentException], () => run(tables, config)).getMessage
    assertTrue(refused("""check { left: "memory:cl", right: "view:cr", keys: "id", ignores: ["ID"] }""")
      .contains("can't ignore columns that contain keys"))
    assertTrue(refused(s"""check { left: "memory:cl", right: "view:cr", keys: "id", diff: "${path("d.json")}" }""")
      .contains("diff output file must have suffix .csv or .parquet"))
    assertTrue(refused("""settings: [ { key: " ", value: "x" } ]""").contains("keys within Mirage settings cannot be null or empty"))
    // An empty suite is refused while the config string is still being parsed, before anything
    // runs.
    assertTrue(assertThrows(classOf[IllegalArgumentException], () => MirageUtils.configFromString("suite { checks: [] }"))
      .getMessage.contains("Empty suites are not allowed"))
  }

  @Test def configFromASchemaGeneratesThatSchema(): Unit = {
    // The schema mixes nested, array, decimal, date, time and small integer types. The config
    // generated from it (7 rows at memory:fs) must reproduce it exactly.
    val schema = StructType.fromDDL("a INT, b BIGINT, c STRING, d DECIMAL(10,2), e STRUCT<x: INT, y: STRING>, " +
      "f ARRAY<DOUBLE>, g DATE, h TIMESTAMP, i BOOLEAN, j FLOAT, k SMALLINT, l TINYINT, m BINARY")
    Mirage.processSchemaConfig(MirageUtils.configFromString(SchemaConfig.configStringFromSchema(schema, "fs", "memory:fs", 7)))
    assertEquals(schema, spark.table("fs").schema)
    assertEquals(7, spark.table("fs").count())
  }

  @Test def hoconRoundTrip(): Unit = {
    // This config touches every section. Rendering it to HOCON and parsing it again must give an
    // equal config, and tablesFromConfigString must read back the same tables list.
    val config = MirageUtils.configFromString(
      """tables: [ { name: t, sink: { path: "out.parquet", format: parquet, partitions: [ a ], mode: append }, rows: 3,
        |  elements: [ { name: a, generator: struct, generators: [ { name: x, generator: decimal, items: "10, 2", nulls: 0.5 } ] } ],
        |  transforms: [ { name: b, transform: "a.x" } ], drops: [ a ] } ]
        |check { left: "l.csv", right: "r.csv", keys: "id", ignores: [ x ], skip: true }
        |suite { checks: [ { left: "l.csv", right: "view:r", keys: "id", name: one } ], report: "suite.txt" }
        |jdbc: [ { url: "jdbc:h2:mem:x", user: u, password: p, driver: org.h2.Driver, alias: h2, extra-options: { writeMode: Append } } ]
        |settings: [ { key: k, value: v } ]""".stripMargin)
    val hocon = MirageUtils.caseClassToHocon(config)
    assertEquals(config, MirageUtils.configFromString(hocon))
    assertEquals(config.tables.get, MirageUtils.tablesFromConfigString(hocon))
  }
}
