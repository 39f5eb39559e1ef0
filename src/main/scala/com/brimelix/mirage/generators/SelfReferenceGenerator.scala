package com.brimelix.mirage.generators

/**
 * Self references the existing column, purely allowing transforms from this to be used
 */
case class SelfReferenceGenerator(transform: String = null) extends Generator[Any] {
  override def generate: Any = {
    // Always throws, so only the transform field may be used.
    throw new RuntimeException("No implementation provided for SelfReferenceGenerators, as we only want access " +
      "to the transform")
  }
}
