package com.brimelix.mirage.generators

case class LastNameGenerator(maxLength: Int = 20) extends Generator[String]{

  require(maxLength > 0, "max for length must be more than 0")

  override def generate: String = {
    val raw =  LastNameGenerator.nameGenerator.generate

    // Names longer than maxLength are cut, e.g. a 25-character name keeps its first 20.
    if (raw.length > maxLength) {
      raw.substring(0, math.min(maxLength, raw.length))
    } else raw

  }

}

/**
  * Companion object to the LastNameGenerator
  * Loads an AiNameGenerator driven by the weights in /lastname_weights.txt
  */
object LastNameGenerator {

  /**
   * Shared by all instances and loaded once, when the companion is first used.
   */
  private val nameGenerator = AiNameGenerator("/lastname_weights.txt")

}
