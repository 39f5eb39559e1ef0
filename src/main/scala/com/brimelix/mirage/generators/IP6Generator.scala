/*
 * Produces eight colon-separated four-hex-digit groups, each wholly lowercase or uppercase, via a
 * regex generator.
 */
package com.brimelix.mirage.generators

case class IP6Generator() extends Generator[String] {

  private val internal = RegexGenerator("([0-9a-f]{4}|[0-9A-F]{4})(:([0-9a-f]{4}|[0-9A-F]{4})){7}")

  override def generate: String = internal.generate
}
