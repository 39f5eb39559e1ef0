/*
 * Builds random email addresses from generated first and last names plus an optional number. The
 * domain and suffix come from the constructor string, or are filled in at random per call. Both
 * halves are lowercased and stripped of accents and disallowed characters.
 */
package com.brimelix.mirage.generators

import java.text.Normalizer
import java.text.Normalizer.Form
import java.util.concurrent.ThreadLocalRandom
import java.util.regex.Pattern

import org.apache.commons.lang3.StringUtils

object EmailGenerator {
  val InvalidCharacters = Pattern.compile("[^a-zA-Z0-9_.+-]")
  /**
   * Optional lowercase name, optional dot, optional letters: "acme.org" gives ("acme","org"),
   * while "." matches with both groups empty.
   */
  val DomainLocation = """^([a-z][a-z0-9]*)?\.?([a-z]+)?$""".r("dom", "loc")
}

case class EmailGenerator(val domain_location: String = ".") extends Generator[String] {
  import com.brimelix.mirage.generators.EmailGenerator._

  private val firstNameGen = new FirstNameGenerator()
  private val lastNameGen = new LastNameGenerator()

  /**
   * Parsed once; blank or non-matching parts become null, which generate fills in each call.
   */
  private val (dom, loc) = domain_location.toLowerCase match {
    case DomainLocation(a, b) =>
      (if (StringUtils.isBlank(a)) null else a,
        if (StringUtils.isBlank(b)) null else b)
    case _ => (null, null)
  }

  private val location = new SelectGenerator[String](Seq("org", "ca", "edu", "gov", "co.uk", "ru", "com","jp"))

  /**
   * NFD splits accented letters into base plus mark, and the pattern then drops the mark, so "é"
   * becomes "e".
   */
  @inline private def cleanText(s: String): String = {
    InvalidCharacters.matcher(
      Normalizer.normalize(s, Form.NFD)
        .toLowerCase()
    ).replaceAll("")
  }

  override def generate: String = {

    val firstName = firstNameGen.generate
    val lastName = lastNameGen.generate
    val num: Int = ThreadLocalRandom.current().nextInt(128)

    // Values 0..127; zero adds no digits, otherwise e.g. "first.last42".
    val numericPart = if (num == 0) "" else Integer.toString(num)

    val base: String = ThreadLocalRandom.current().nextInt(4) match {
      case 0 => firstName + "." + lastName + numericPart
      case 1 => lastName + "." + firstName + numericPart
      case 2 => firstName + lastName + numericPart
      case 3 => lastName + firstName + numericPart
    }

    // Without a configured domain, a fresh last name serves as it.
    val domToUse = if (dom == null) lastNameGen.generate else dom
    val locToUse = if (loc == null) location.generate else loc

    cleanText(base) + "@" + cleanText(domToUse + "." + locToUse)
  }
}
