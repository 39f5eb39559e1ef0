/*
 * Delegates to IntGenerator bounded by 0 and Unix seconds at construction.
 */
package com.brimelix.mirage.generators

case class EpochGenerator() extends Generator[Int] {
  private val internal = new IntGenerator(0, (System.currentTimeMillis()/1000L).toInt)
  override def generate: Int = internal.generate
}
