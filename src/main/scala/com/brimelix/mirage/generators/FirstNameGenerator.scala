/*
 * Produces first names from weighted name models. The male, female or even mixed model is shared
 * lazily by all instances, and results are cut to maxLength.
 */
package com.brimelix.mirage.generators

object FirstNameGenerator {
  lazy val maleGenerator = new AiNameGenerator("/male_firstname_weights.txt")
  lazy val femaleGenerator = new AiNameGenerator("/female_firstname_weights.txt")

  lazy val maleFemaleGenerator = new GroupGenerator(
    maleGenerator -> 0.5,
    femaleGenerator -> 0.5
  )

}

case class FirstNameGenerator(maxLength: Int = 20, maleFemaleAll: String = null) extends Generator[String] {

  /**
   * Any other value, including the null default, selects the 50/50 mix.
   */
  val internalGenerator = maleFemaleAll match {
    case "male" => FirstNameGenerator.maleGenerator
    case "female" => FirstNameGenerator.femaleGenerator
    case _ => FirstNameGenerator.maleFemaleGenerator
  }

  override def generate: String = {
    val raw = internalGenerator.generate.toString
    // With maxLength 3, a five-letter name keeps its first three letters.
    if (raw.length > maxLength) {
      raw.substring(0, Math.min(maxLength, raw.length))
    } else {
      raw
    }
  }
}
