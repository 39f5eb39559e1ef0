package com.brimelix.mirage.generators

trait NeedsId

// Marks a numeric id column; values come from the range id, so generate is never used
case class IdGenerator(min:Long) extends Generator[Any] with NeedsId{
  /**
   * Always throws; values for NeedsId columns must come from the range id.
   */
  override def generate: Any = throw new RuntimeException("No implementation provided for IdGenerator, as we will simply refer to the range id")
}
