/*
 * Yields null on every call.
 */
package com.brimelix.mirage.generators

case class NullGenerator() extends Generator[Any] {
  override def generate: Any = null
}
