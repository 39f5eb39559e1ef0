/*
 * Returns values chosen from the lines of the bundled countries.txt resource.
 */
package com.brimelix.mirage.generators

import scala.io.Source

case class CountryGenerator() extends Generator[String]{
  override def generate: String = CountryGenerator.internalGenerator.generate
}

object CountryGenerator {
  /**
   * The resource is read once, when the companion object initialises, and every instance shares
   * it.
   */
  private val internalGenerator = {
    val stream = getClass.getResourceAsStream("/countries.txt")
    val lines = Source.fromInputStream(stream).getLines().toArray
    SelectGenerator[String](lines)
  }
}
