/*
 * Runs Mirage against in-memory H2 databases registered as jdbc aliases. Tables are written
 * through an alias, compared with check and read back. A password can be plain, stored in a Hadoop
 * JCEKS credential store, or given as a secrets: reference. DB_CLOSE_DELAY=-1 keeps each named
 * database alive between connections, so one run's data is still there for the next.
 */
package com.brimelix.mirage

import java.sql.DriverManager

import org.apache.hadoop.security.alias.CredentialProviderFactory
import org.junit.Assert._
import org.junit.Test

class JdbcTest extends MirageTestSupport {

  private def url(db: String) = s"jdbc:h2:mem:$db;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE"

  private def connection(db: String, alias: String, password: String, extra: String = "") =
    s"""{ url: "${url(db)}", user: sa, password: "$password", driver: org.h2.Driver, alias: $alias $extra }"""

  private def generate(alias: String, rowCount: Int, min: Int) =
    s"""{ name: t, location: "$alias:people", rows: $rowCount, elements: [ { name: id, generator: id, min: $min } ] }"""

  @Test def writesThroughAnAliasAndReadsBackWithAQuery(): Unit = {
    // Both aliases point at the same database. h2add carries writeMode Append, so its 5 rows (ids
    // 100 to 104) are added to the 10 rows that h2 writes.
    val jdbc = s"jdbc: [ ${connection("rw", "h2", "pw")}, ${connection("rw", "h2add", "pw", ", extra-options: { writeMode: Append }")} ]"
    def check(out: String) =
      s"""check { left: "h2:select id from people where id < 100", right: "h2:people", keys: "id", out: "${path(out)}" }"""

    // At first, ids under 100 match the whole table, so no report is written. After the append,
    // the report must list 100 to 104 as found only on the right.
    run(jdbc, s"tables: [ ${generate("h2", 10, 0)} ]", check("first.txt"))
    run(jdbc, s"tables: [ ${generate("h2", 10, 0)}, ${generate("h2add", 5, 100)} ]", check("second.txt"))

    assertFalse(new java.io.File(path("first.txt")).exists)
    val report = read(path("second.txt"))
    assertTrue(report.contains("LEFT: h2:select id from people where id < 100"))
    assertEquals(Set("[100]", "[101]", "[102]", "[103]", "[104]"),
      report.linesIterator.find(_.startsWith("Sample keys in RIGHT but not LEFT")).get.split(": ")(1).split(", ").toSet)
    run(jdbc, s"""tables: [ { name: back, source: "h2:people", location: "memory:from_h2" } ]""")
    assertEquals((0L until 10L) ++ (100L until 105L), rows("from_h2").map(_.getLong(0)).sorted)
  }

  // The database is created with password s3cret, so only a password resolved to it gets in
  private def writeWith(db: String, password: String): Unit = {
    // Connecting once as sa with s3cret creates the database with that password before Mirage
    // connects.
    DriverManager.getConnection(url(db), "sa", "s3cret").close()
    run(s"jdbc: [ ${connection(db, "db", password)} ]", s"tables: [ ${generate("db", 3, 0)} ]")
    val rs = DriverManager.getConnection(url(db), "sa", "s3cret").createStatement().executeQuery("select count(*) from people")
    rs.next()
    assertEquals(3, rs.getInt(1))
  }

  @Test def plainPassword(): Unit = writeWith("plain", "s3cret")

  @Test def jceksPassword(): Unit = {
    val conf = spark.sparkContext.hadoopConfiguration
    // The credential store is a file in the test directory. The entry is flushed so that the
    // jceks:h2.password reference can resolve to it.
    conf.set(CredentialProviderFactory.CREDENTIAL_PROVIDER_PATH, s"jceks://file${path("db.jceks")}")
    val provider = CredentialProviderFactory.getProviders(conf).get(0)
    provider.createCredentialEntry("h2.password", "s3cret".toCharArray)
    provider.flush()
    writeWith("jceks", "jceks:h2.password")
  }

  @Test def secretsPassword(): Unit = {
    // The secrets:databases,key:h2 reference is expected to resolve to the system property set
    // here.
    System.setProperty("secrets.databases.h2", "s3cret")
    writeWith("secrets", "secrets:databases,key:h2")
  }

  @Test def reservedAndShortAliasesAreRefused(): Unit = {
    // A one-letter alias and the names memory and view are each expected to be refused.
    for (alias <- Seq("a", "memory", "view"))
      assertThrows(classOf[IllegalArgumentException],
        () => run(s"jdbc: [ ${connection("refused", alias, "pw")} ]", """settings: [ { key: a, value: b } ]"""))
  }
}
