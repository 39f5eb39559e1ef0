package com.brimelix.mirage.generators

import java.util.concurrent.ThreadLocalRandom

case class GroupGenerator(probabilityGenerators: (Generator[_], Double)*) extends Generator[Any] {
  require(probabilityGenerators.forall(_._2 > 0), "All probabilities must be > 0")
  require(probabilityGenerators.length >= 2, "must have at least 2 elements for a GroupGenerator")

  /* Normalize it so we get probabilities that sum to 1.0
   */
  lazy val normalizedProbabilities = {
    val sumProbs = probabilityGenerators.map(_._2).sum
    probabilityGenerators.map{case (g, p) => (g, p / sumProbs)}
  }

  override def generate: Any = {
    val prob = ThreadLocalRandom.current().nextDouble()

    var sum = 0.0
    var pos = 0
    // This walks the running total until it reaches the draw; with 0.25/0.75, a draw of 0.2 picks
    // the first and 0.6 the second.
    while (pos < probabilityGenerators.length) {
      sum += normalizedProbabilities(pos)._2
      if (prob <= sum) {
        return normalizedProbabilities(pos)._1.generate
      }
      pos += 1
    }

    // The normalized total can fall just short of 1.0, so a draw above it takes the last one.
    normalizedProbabilities.last._1.generate
  }
}
