package com.brimelix.mirage.generators

/** Generate a sequence of words (first names) each seperated by a single space.
  * 
  * @constructor Create a seqeunce of words seperated by a single space.
  * @param numOfNames the number of names in the output sequence, between -1 and 20.
  *
  * If numOfNames is less than 0 then there is a 90% chance of generating
  * a single first name and a 10% chance of generating an empty string.
  *
  */
case class MultiNameGenerator(numOfNames: Int = -1)
    extends Generator[String] {

  // Valid range is -1 to 20; -1 is the default and selects the weighted single-name mode.
  require(numOfNames >= -1 && numOfNames <= 20, s"numOfNames, $numOfNames, must be between max, 20, and min, -1.")

  /**
   * Typed as a supertype of String because the group branch isn't a Generator[String], so generate
   * converts with toString.
   */
  private val internalGenerator: Generator[_ >: String] =
    if (numOfNames >= 0)
      new Generator[String] {
        val gen = new FirstNameGenerator
        def generate: String = {
          val sb = new StringBuilder
          var i = 0
          while (i < numOfNames) {
            sb.append(gen.generate)
            i += 1
            // The space goes only between names, so there is no trailing space, and 0 names gives
            // an empty string.
            if (i < numOfNames) sb += ' '
          }
          sb.toString
        }
      }
    else
      GroupGenerator((Generator.literalGen(""), 0.1),
        (new FirstNameGenerator, 0.9))

  override def generate: String = internalGenerator.generate.toString

}
