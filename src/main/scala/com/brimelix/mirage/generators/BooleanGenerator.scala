/*
 * Yields true or false with equal odds from a thread-local random source.
 */
package com.brimelix.mirage.generators

import java.util.concurrent.ThreadLocalRandom

case class BooleanGenerator() extends Generator[Boolean] {
  override def generate: Boolean = ThreadLocalRandom.current().nextBoolean()
}
