/*
 * Exercises each generator kind. In-memory tables are generated through run, and every collected
 * row is checked against the type and range its config asks for. The table helper wraps an element
 * list into one memory: table entry, with optional extra keys. Most tests take the full config
 * path. Some call DriversLicenseGenerator, CurrencyGenerator and AiNameGenerator directly, to pin
 * exact output or locale behaviour.
 */
package com.brimelix.mirage

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.sql.{Date, Timestamp}

import java.util.Locale

import com.brimelix.mirage.generators.{AiNameGenerator, CurrencyGenerator, DriversLicenseGenerator}
import org.junit.Assert._
import org.junit.Test

class GeneratorsTest extends MirageTestSupport {

  /**
   * Luhn test: digits are read from the right, every second digit is doubled (minus 9 when the
   * double exceeds 9), and the total must be a multiple of 10. For 79927398713 the total is 70, so
   * it passes.
   */
  private def luhn(number: String): Boolean = number.reverse.map(_.asDigit).zipWithIndex.map {
    case (d, i) if i % 2 == 1 => if (d * 2 > 9) d * 2 - 9 else d * 2
    case (d, _) => d
  }.sum % 10 == 0

  /**
   * extra is placed after the elements list on its own line, so callers can add keys such as
   * transforms or drops to the same entry.
   */
  private def table(name: String, rowCount: Int, elements: String, extra: String = ""): String =
    s"""{ name: $name, location: "memory:$name", rows: $rowCount, elements: [ $elements ]\n$extra }"""

  @Test def primitives(): Unit = {
    // The i2 transform reads the generated column i. The drop of tiny must remove it, since tiny
    // is absent from the expected types.
    run(s"tables: [ ${table("prim", 60,
      """{ name: code, generator: string, regex: "[a-c]{3}-[0-9]{2}" }
        |{ name: word, generator: string, length: 7 }
        |{ name: l, generator: long, min: 5, max: 10 }, { name: big, generator: bigint }
        |{ name: i, generator: int, min: 1, max: 3 }, { name: b, generator: byte, min: 1, max: 5 }
        |{ name: tiny, generator: tinyint }, { name: sh, generator: short, min: -3, max: 3 }
        |{ name: f, generator: float, min: 0, max: 1 }, { name: d, generator: double, min: -1, max: 1 }
        |{ name: bin, generator: binary, length: 4 }, { name: ip, generator: ip }, { name: ip6, generator: ip6 }
        |{ name: dec, generator: decimal, items: "10, 2", min: 1, max: 100 }
        |{ name: day, generator: date, start: "2020-01-01", end: "2020-12-31" }
        |{ name: ts, generator: timestamp, start: "2020-01-01T00:00:00", end: "2020-01-02T00:00:00" }
        |{ name: none, generator: "null", result-type: int }, { name: nil, generator: nil }
        |{ name: flag, generator: boolean }, { name: lat, generator: latitude }, { name: lon, generator: longitude }
        |{ name: pct, generator: percent, items: "scale:2" }, { name: epoch, generator: epoch }
        |{ name: uuid, generator: uuid }, { name: cash, generator: currency, min: 1, max: 10 }
        |{ name: zip, generator: zip }, { name: half, generator: int, nulls: 0.5 }
        |{ name: gone, generator: int, nulls: 1 }""".stripMargin,
      """transforms: [ { name: i2, transform: "i * 2" } ], drops: [ "tiny" ]""")} ]")

    val df = spark.table("prim")
    // Types follow column order. long maps to bigint, byte to tinyint and short to smallint. The
    // null generator takes its type from result-type, while nil gives string. i2 comes after all
    // the generated columns.
    assertEquals(Seq("code" -> "string", "word" -> "string", "l" -> "bigint", "big" -> "bigint", "i" -> "int",
      "b" -> "tinyint", "sh" -> "smallint", "f" -> "float", "d" -> "double", "bin" -> "binary", "ip" -> "string",
      "ip6" -> "string", "dec" -> "decimal(10,2)", "day" -> "date", "ts" -> "timestamp", "none" -> "int",
      "nil" -> "string", "flag" -> "boolean", "lat" -> "double", "lon" -> "double", "pct" -> "string",
      "epoch" -> "int", "uuid" -> "string", "cash" -> "double", "zip" -> "string", "half" -> "int",
      "gone" -> "int", "i2" -> "int"), types(df))
    for (r <- df.collect()) {
      assertTrue(r.getAs[String]("code").matches("[a-c]{3}-[0-9]{2}") && r.getAs[String]("word").matches("[A-Za-z]{7}"))
      // Upper bounds are exclusive. From min 5, max 10, l lies in 5 until 10. From min 1, max 3, i
      // is only 1 or 2. b and sh follow the same rule.
      assertTrue((5L until 10L).contains(r.getAs[Long]("l")) && Set(1, 2).contains(r.getAs[Int]("i")))
      assertTrue((1 until 5).contains(r.getAs[Byte]("b").toInt) && (-3 until 3).contains(r.getAs[Short]("sh").toInt))
      assertEquals(r.getAs[Int]("i") * 2, r.getAs[Int]("i2"))
      assertTrue(r.getAs[Array[Byte]]("bin").forall(b => b == 0 || b == 1))
      assertTrue(r.getAs[String]("ip").split('.').forall(o => o.toInt <= 255))
      // An ip6 value must be eight groups of four hex digits joined by colons.
      assertTrue(r.getAs[String]("ip6").matches("[0-9a-fA-F]{4}(:[0-9a-fA-F]{4}){7}"))
      val dec = r.getAs[java.math.BigDecimal]("dec")
      // items "10, 2" gives precision 10 and scale 2, and the value stays in [1, 100).
      assertTrue(dec.scale == 2 && dec.doubleValue >= 1 && dec.doubleValue < 100)
      assertTrue(!r.getAs[Date]("day").before(Date.valueOf("2020-01-01")) && r.getAs[Date]("day").before(Date.valueOf("2021-01-01")))
      // Every timestamp is expected to print as a time on 2020-01-01.
      assertTrue(r.getAs[Timestamp]("ts").toString.startsWith("2020-01-01"))
      // nulls: 1 makes every value null, just as the null and nil generators do. nulls: 0.5 is
      // checked after the loop over all 60 rows, for at least one null and at least one value.
      assertTrue(r.isNullAt(r.fieldIndex("none")) && r.isNullAt(r.fieldIndex("nil")) && r.isNullAt(r.fieldIndex("gone")))
      assertTrue(math.abs(r.getAs[Double]("lat")) <= 90 && math.abs(r.getAs[Double]("lon")) <= 180)
      // percent with scale:2 gives up to three integer digits and up to two decimals, followed by
      // %.
      assertTrue(r.getAs[String]("pct").matches("\\d{1,3}(\\.\\d{1,2})?%"))
      assertEquals(r.getAs[String]("uuid"), java.util.UUID.fromString(r.getAs[String]("uuid")).toString)
      // Currency values carry at most two decimal places, and zip is always five digits.
      assertTrue(BigDecimal(r.getAs[Double]("cash")).scale <= 2 && r.getAs[String]("zip").matches("\\d{5}"))
    }
    val halves = column[Any](df, "half")
    assertTrue(halves.contains(null) && halves.exists(_ != null))
  }

  @Test def identityData(): Unit = {
    // Every identity generator yields strings. items picks variants: gender for firstname, a
    // domain for email, a province for postal and address, card brands, and named fields for
    // driverslicense.
    run(s"tables: [ ${table("ident", 40,
      """{ name: male, generator: firstname, items: "M" }, { name: female, generator: firstname, items: "F" }
        |{ name: names, generator: multiname, length: 3 }, { name: one, generator: multiname }
        |{ name: last, generator: lastname }, { name: country, generator: country }
        |{ name: email, generator: email }, { name: work, generator: email, items: "acme.com" }
        |{ name: phone, generator: phone }, { name: postal, generator: postal }, { name: qc, generator: postal, items: "QC" }
        |{ name: sin, generator: sin }, { name: credit, generator: creditcard, items: "visa, american express" }
        |{ name: debit, generator: debitcard, items: "td, random" }, { name: dl, generator: driverslicense }
        |{ name: dl_on, generator: driverslicense, items: "province=ON, gender=F" }
        |{ name: prov, generator: select, items: "AB, SK" }, { name: dl_col, generator: driverslicense, items: "province=col(prov)" }
        |{ name: addr, generator: address, items: "british columbia" }""".stripMargin)} ]")

    val df = spark.table("ident")
    assertTrue(types(df).forall(_._2 == "string"))
    for (r <- df.collect()) {
      def s(c: String) = r.getAs[String](c)
      assertTrue(Seq("male", "female", "last").forall(c => s(c).matches("[A-Z][A-Za-z-]*")))
      assertTrue(s("names").split(' ').length == 3 && s("country").nonEmpty)
      assertTrue(s("email").matches("[a-z0-9_.+-]+@[a-z]+\\.[a-z.]+") && s("work").matches("[a-z0-9_.+-]+@acme\\.com"))
      // The first digit is 1 to 9, and the two digits after it are never 00.
      assertTrue(s("phone").matches("[1-9](?!00)\\d{2}-\\d{3}-\\d{4}"))
      // With items QC, postal codes must start with G, H or J.
      assertTrue(s("postal").matches("[A-Z]\\d[A-Z] \\d[A-Z]\\d") && s("qc").matches("[GHJ]\\d[A-Z] \\d[A-Z]\\d"))
      assertTrue(s("sin").matches("\\d{9}") && luhn(s("sin")))
      // A credit value is either visa (4 and 15 more digits) or american express (34 or 37 and 13
      // more digits), and both must pass Luhn.
      assertTrue(luhn(s("credit")) && (s("credit").matches("4\\d{15}") || s("credit").matches("3[47]\\d{13}")))
      assertTrue(luhn(s("debit")) && s("debit").length == 16)
      // For ON with gender=F, the two digits after the final dash lie in 51 to 62, which is the
      // birth month plus 50. This matches the fixed case below, where March gives 53.
      assertTrue(s("dl").nonEmpty && s("dl_on").matches("[A-Z]\\d{4}-\\d{5}-\\d(5[1-9]|6[0-2])\\d{2}"))
      // col(prov) takes the province from the same row's prov column, so the expected format
      // follows it: six digits, a dash and three digits for AB, eight digits for SK.
      assertTrue(s("dl_col").matches(if (s("prov") == "AB") "\\d{6}-\\d{3}" else "\\d{8}"))
      assertTrue(s("addr").matches("\\d+ [A-Za-z]+ [A-Za-z]+ [A-Z]+,[A-Za-z ]+, BC V\\d[A-Z] \\d[A-Z]\\d"))
    }
    // With every field given, only one digit of the licence is free. The year 90 is split around
    // the last dash, and 0314 becomes 05314, because F adds 50 to the month.
    val given = DriversLicenseGenerator("province=ON, lastname=Smith, firstname=Ann, birthdate=1990-03-14, gender=F")
    assertTrue(given.generate.matches("S8601-100\\d9-05314"))
  }

  /**
   * Composites nest child generators. array, set and map take children. group picks one of several
   * children of the same type. multi spreads its children over separate columns. ebcdic encodes
   * its child's string into bytes with the given code page.
   */
  @Test def composites(): Unit = {
    run(s"tables: [ ${table("comp", 30,
      """{ name: arr, generator: array, length: 3, generators: [ { name: x, generator: int, min: 0, max: 10 } ] }
        |{ name: bag, generator: set, length: 3, generators: [ { name: x, generator: int, min: 0, max: 5 } ] }
        |{ name: kv, generator: map, generators: [ { name: k1, generator: int }, { name: k2, generator: zip } ] }
        |{ name: rec, generator: struct, generators: [ { name: a, generator: int, min: 0, max: 9 }, { name: b, generator: uuid } ] }
        |{ name: grp, generator: group, items: "1, 3", generators: [ { name: g, generator: int, min: 0, max: 5 }, { name: g, generator: int, min: 100, max: 105 } ] }
        |{ name: both, generator: multi, generators: [ { name: m1, generator: int, min: 0, max: 2 }, { name: m2, generator: uuid } ] }
        |{ name: eb, generator: ebcdic, items: "Cp037", generators: [ { name: e, generator: string, length: 4 } ] }
        |{ name: maybe, generator: multi, nulls: 0.5, generators: [ { name: n1, generator: int, min: 0, max: 2 }, { name: n2, generator: uuid } ] }""".stripMargin)} ]")

    val df = spark.table("comp")
    // multi adds m1/m2 and n1/n2 as top-level columns, with no column named both or maybe. Map
    // values are strings even though k1 comes from an int generator.
    assertEquals(Seq("arr" -> "array<int>", "bag" -> "array<int>", "kv" -> "map<string,string>",
      "rec" -> "struct<a:int,b:string>", "grp" -> "int", "m1" -> "int", "m2" -> "string", "eb" -> "array<tinyint>",
      "n1" -> "int", "n2" -> "string"), types(df))
    // Row positions follow the expected column list: 0 arr, 1 bag, 2 kv, 3 rec, 4 grp, 5 m1, 6 m2,
    // 7 eb, 8 n1, 9 n2.
    for (r <- df.collect()) {
      assertTrue(r.getSeq[Int](0).size == 3 && r.getSeq[Int](0).forall(v => v >= 0 && v < 10))
      // A set of length 3 drawn from 0 until 5 must hold three different values.
      assertEquals(3, r.getSeq[Int](1).distinct.size)
      assertEquals(Set("k1", "k2"), r.getMap[String, String](2).keySet)
      assertTrue(r.getStruct(3).getInt(0) < 9)
      // grp comes from one of its two children, so each value lies in one of the two ranges.
      assertTrue((0 until 5).contains(r.getInt(4)) || (100 until 105).contains(r.getInt(4)))
      assertTrue(r.getInt(5) < 2 && r.getString(6).length == 36)
      assertTrue(new String(r.getSeq[Byte](7).toArray, "Cp037").matches("[A-Za-z]{4}"))
      // nulls on multi makes its columns null together. Across 30 rows at rate 0.5, both null and
      // non-null rows are expected.
      assertEquals(r.isNullAt(8), r.isNullAt(9))
    }
    assertEquals(Set(true, false), df.collect().map(_.isNullAt(8)).toSet)
  }

  @Test def tableBackedGenerators(): Unit = {
    // These generators read other tables. mapping draws base rows, and with an empty name it keeps
    // code and v renamed through items to mc and mv. unique must give 25 distinct u values. select
    // with path picks v from base. self evaluates an expression over the row being built.
    run(s"""tables: [
      ${table("base", 30, """{ name: code, generator: select, items: "A, B, C" }, { name: v, generator: int, min: 0, max: 1000 }""")}
      ${table("backed", 25,
      """{ name: id, generator: id, min: 10 }
        |{ name: code, generator: mapping, path: "memory:base", result-type: string }
        |{ name: "", generator: mapping, path: "memory:base", transforms: ["code", "v"], items: "mc, mv", result-type: string }
        |{ name: u, generator: unique, result-type: string, generators: [ { name: u, generator: int, min: 0, max: 100000 } ] }
        |{ name: pick, generator: select, path: "memory:base", transform: "v", result-type: int }
        |{ name: twice, generator: self, transform: "id * 2", result-type: long }""".stripMargin)}
      { name: sourced, location: "memory:sourced", source: "memory:base", elements: [ { name: extra, generator: uuid } ] }
      { name: replaced, location: "memory:replaced", source: "memory:base", elements: [ { name: v, generator: int, min: 7, max: 8 } ] }
    ]""")

    val base = rows("base").map(r => (r.getString(0), r.getInt(1))).toSet
    val df = spark.table("backed")
    assertEquals(Seq("id" -> "bigint", "code" -> "string", "mc" -> "string", "mv" -> "int", "u" -> "int",
      "pick" -> "int", "twice" -> "bigint"), types(df))
    val got = df.collect()
    // id with min 10 over 25 rows gives exactly 10 until 35.
    assertEquals((10L until 35L), got.map(_.getLong(0)).sorted.toSeq)
    assertEquals(25, got.map(_.getInt(4)).distinct.length)
    for (r <- got) {
      // mc and mv come from the same base row, so each (mc, mv) pair must exist in base.
      assertTrue(Set("A", "B", "C").contains(r.getString(1)) && base.contains((r.getString(2), r.getInt(3))))
      assertTrue(base.exists(_._2 == r.getInt(5)) && r.getLong(6) == 2 * r.getLong(0))
    }
    // An element on a sourced table adds a new column after the source's columns. An element named
    // like an existing column replaces that column.
    assertEquals(Seq("code", "v", "extra"), spark.table("sourced").columns.toSeq)
    assertEquals(base, rows("sourced").map(r => (r.getString(0), r.getInt(1))).toSet)
    assertEquals(Seq("code", "v"), spark.table("replaced").columns.toSeq)
    // replaced keeps base's codes, but every v becomes 7, the only value in [7, 8).
    assertEquals(base.map(_._1 -> 7), rows("replaced").map(r => (r.getString(0), r.getInt(1))).toSet)
  }

  @Test def currencyOnACommaDecimalLocale(): Unit = {
    val locale = Locale.getDefault
    // Under Locale.GERMANY the decimal separator is a comma. The range [2.25, 2.250001) leaves
    // only 2.25 at two decimals. The default locale is restored in finally so later tests are
    // unaffected.
    Locale.setDefault(Locale.GERMANY)
    try assertEquals(2.25, CurrencyGenerator(2.25, 2.250001).generate, 0.0) finally Locale.setDefault(locale)
  }

  @Test def refusals(): Unit = {
    def refused(field: String): String =
      // These refusals surface as RuntimeException. In the group case, int and long children don't
      // share a schema.
      assertThrows(classOf[RuntimeException], () => run(s"tables: [ ${table("bad", 5, field)} ]")).getMessage
    assertTrue(refused("{ name: x, generator: nope }").contains("Unrecognized generator type: nope"))
    assertTrue(refused("{ name: x, generator: int, nulls: 1.5 }").contains("nulls rate must be in the range [0, 1]"))
    assertTrue(refused("""{ name: x, generator: group, items: "1, 1", generators: [ { name: x, generator: int }, { name: x, generator: long } ] }""")
      .contains("doesn't have matching schema"))
  }

  @Test def nameWeights(): Unit = {
    // Weights are built from four names that share many trigrams, written to a file and loaded
    // back, and the loaded map must equal the in-memory one.
    val names = Seq("Anna", "Hannah", "Johanna", "Joanne")
    val list = Files.write(tmp.resolve("names.txt"), names.mkString("\n").getBytes(UTF_8)).toString
    val weights = AiNameGenerator.generateWeights(spark, list)
    AiNameGenerator.writeWeights(weights, path("weights.txt"))

    assertEquals(AiNameGenerator.weightDFToMap(weights).mapValues(_.toSeq),
      AiNameGenerator.loadWeights(path("weights.txt")).mapValues(_.toSeq))
    // Each name is wrapped in < and > before slicing. For example, <Anna> gives <An, Ann, nna and
    // na>.
    val trigrams = names.flatMap(n => s"<$n>".sliding(3)).toSet
    val generator = AiNameGenerator(path("weights.txt"))
    // A generated name gets only the leading <, and every trigram of it must already appear in the
    // training names.
    for (_ <- 1 to 50) assertTrue(s"<${generator.generate}".sliding(3).forall(trigrams.contains))
  }
}
