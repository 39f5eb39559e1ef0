package com.brimelix.mirage.generators

/** Generates percentages, as strings, in the given range.
  *
  * @param min a lower bound on the range of percentages to be generated.
  * @param max a upper bound on the range of percentages to be generated.
  * @param scale the number of decimal places to truncate to.
  */

case class PercentGenerator(min: Double, max: Double, scale: Int = 2)
    extends Generator[String] {

  /** An internally used generator to generate Doubles in the range of [[min]] 
    * and [[max]].
    */
  private val internal = new DoubleGenerator(min, max)

  /** The standard generate method which is used to create the String values. */
  override def generate: String = {
    val scaler = Math.pow(10, scale)
    // The value is truncated, not rounded: 12.3456 with scale 2 becomes 1234.56, then 1234, then
    // "12.34%". toInt truncates toward zero.
    s"${(internal.generate * scaler).toInt / scaler}%"
  }
}
