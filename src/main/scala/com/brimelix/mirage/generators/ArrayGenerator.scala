package com.brimelix.mirage.generators

// This is weakly typed in elemType. It would be better to find a way to
// preserve type information.
// One possibility is to have an extra type parameter to Generator,
// so you'd have IntGenerator <: Generator[Int, Int],
// ArrayGenerator[T] <: Generator[Array[T], T].
/**
 * Collection generators.
 * @param elemGen generator that will be used to generate element of the collection.
 * @param length length of the collection. Must be greater than 0.
 */
case class ArrayGenerator(elemGen: Generator[_], length: Int)
  extends Generator[Seq[Any]] {
  require(length > 0,
    s"length parameter must be greater than 0, received $length")
  // Checked after length, so a bad length is reported first; both throw IllegalArgumentException
  // when constructed.
  require(elemGen != null, "Internal generator type cannot be null")

  /**
   * Generates one element on type T.
   */
  override def generate: Seq[Any] =
    (0 until length).map {
      // Calls elemGen once per index, e.g. length 3 gives three separate draws.
      _ => elemGen.generate
    }
}
