package com.brimelix.mirage.generators

/**
 * Generates set of values using an internal generator
 * @param elemGen Internal generator to use for generating the items within the set
 * @param length Length of the generator set
 */
case class SetGenerator(elemGen: Generator[_], length: Int) extends Generator[Seq[Any]] {
  require(length > 0, "length parameter must be greater than 0")
  require(elemGen != null, "Internal generator type cannot be null")

  /**
   * Populates a set repeatedly with random values from the internal generator
   * until the set holds length distinct values.
   */
  override def generate: Seq[Any] = {
    // Duplicates leave the set unchanged, so elemGen must yield at least length distinct values or
    // this never ends.
    Iterator.iterate[Set[Any]](Set.empty)(set =>
      set + elemGen.generate
    ).dropWhile(_.size < length).next().toSeq
  }
}
