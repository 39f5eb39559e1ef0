// Replacement for the maker's JDBC library, which no registry serves: only the members that
// Mirage calls, written from its callers. A driver is named by its JDBC driver class.
package com.brimelix.accelerator.database

case class DBDriver(className: String)

object DBDriver {
  def string2driver(name: String): DBDriver = DBDriver(name)
}
