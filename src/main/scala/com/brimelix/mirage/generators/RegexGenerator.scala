/*
 * Produces random strings that match a regular expression through Xeger; StringGenerator uses a
 * pattern of exactly length ASCII letters.
 */
package com.brimelix.mirage.generators

import nl.flotsam.xeger.Xeger

class BaseRegexGenerator(regex: String) extends Generator[String] {
  /**
   * Being transient and lazy, the Xeger is left out of serialization and is rebuilt from regex on
   * first use.
   */
  @transient
  private lazy val internalGenerator = new Xeger(regex)

  override def generate: String = internalGenerator.generate
}

case class RegexGenerator(regex: String) extends BaseRegexGenerator(regex)
case class StringGenerator(length: Int = 30) extends BaseRegexGenerator(s"[A-Za-z]{$length}")
