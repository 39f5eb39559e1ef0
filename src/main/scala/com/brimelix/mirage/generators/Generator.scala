package com.brimelix.mirage.generators

import scala.language.implicitConversions

/**
  * Generates arbitrary data specified by type T
  */
trait Generator[T] extends Serializable {
  def generate: T
}

object Generator extends Serializable {
  /**
   * This lets a plain value stand wherever a Generator is expected, always yielding that same
   * value.
   */
  implicit def literalGen[T](item: T) = new Generator[T] {
    override def generate: T = item
  }
}
