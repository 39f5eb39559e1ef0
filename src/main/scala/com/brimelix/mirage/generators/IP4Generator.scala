/*
 * Produces dotted-quad IPv4 strings by delegating to a regex-driven generator.
 */
package com.brimelix.mirage.generators

case class IP4Generator() extends Generator[String] {

  /**
   * The octet alternatives keep each of the four numbers within 0–255.
   */
  private val internal = RegexGenerator("((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)")

  override def generate: String = internal.generate
}
