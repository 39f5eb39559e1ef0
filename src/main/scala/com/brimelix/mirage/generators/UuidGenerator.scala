/*
 * Returns a fresh random version-4 UUID string on every call.
 */
package com.brimelix.mirage.generators

import java.util.UUID

case class UuidGenerator() extends Generator[String]{
  override def generate: String = UUID.randomUUID().toString
}
