/*
 * Builds a map of strings by running each named generator once per call and turning its output
 * into a string with toString.
 */
package com.brimelix.mirage.generators

// Map
case class MapGenerator(values: Seq[GenInfo]) extends Generator[Map[String, String]] {
  require(values.nonEmpty, "Need at least 1 map name(key) -> generator(value) field, e.g. {name: key1, generator: string}")
  for (m <- values) require(m.name.nonEmpty, "Name(key) must have a value.")

  override def generate: Map[String, String] = {
    // When two entries share a name, toMap keeps the later one.
    values.map( m =>
      (m.name, m.gen.generate)
    ).toMap.mapValues( x => x.toString )
  }
}
