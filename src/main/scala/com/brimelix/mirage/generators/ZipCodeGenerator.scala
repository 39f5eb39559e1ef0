/*
 * Produces five-digit strings, where a leading zero is allowed, through a regex generator.
 */
package com.brimelix.mirage.generators

case class ZipCodeGenerator() extends Generator [String]{
  private val internal = RegexGenerator("[0-9]{5}")

  override def generate: String = internal.generate

}
