/*
 * Builds driver's license number strings for one of thirteen Canadian province or territory codes,
 * either taken from a comma-separated key=value string or picked at random. The constructor parses
 * that string into itemsMapFinal, and generate hands off to matchProvince. matchProvince reads the
 * province, gender, names and birthdate from the map and falls back to a random generator for any
 * key that is missing. AB, BC, NB, SK and NT/NU/YT numbers are plain regex output. MB, NL, NS, ON,
 * PE and QC numbers are built from name letters and a birthdate reformatted from yyyy-MM-dd.
 */
package com.brimelix.mirage.generators

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.concurrent.ThreadLocalRandom

case class DriversLicenseGenerator(values: String = "") extends Generator[String] {

  import DriversLicenseGenerator._

  var itemsMapInit: Map[String, String] = Map()

  /**
   * Lookups use the keys exactly as parsed, so they must be lowercase: "Province=QC" is ignored
   * and a random province is chosen.
   */
  var itemsMapFinal = scala.collection.mutable.Map[String, String](getItemsMap(values).toSeq: _*)

  private def initial(name: String): String = {
    // Requires a non-empty name, because head on an empty string throws.
    name.head.toUpper.toString
  }

  private def countVowels(name: String): Int = {
    name.count("AEIOUaeiou".contains(_))
  }

  private def alphabetNumMap(nameInit: Char): String = {
    // Characters missing from the table, such as digits or apostrophes, map to "0".
    dlOntarioLetterNumberCodeMap.getOrElse(nameInit, "0")
  }

  private def vowelCountStr(vowelCount: Int): String = {
    // Pads to two digits, so 3 becomes "03"; take(2) turns a count of 123 into "12".
    if (vowelCount < 10) {
      "0" + vowelCount
    } else {
      vowelCount.toString.take(2)
    }
  }

  private def dateFormat(birthday: String, inputFormat: DateTimeFormatter, pattern: String): String = {
    // birthday must match inputFormat (yyyy-MM-dd), or parsing throws.
    LocalDate.parse(birthday, inputFormat).format(DateTimeFormatter.ofPattern(pattern))
  }

  private def birthdayFormat(birthday: String, format: String): String = {
    // For "1990-07-15", ON gives "9-00715", DMY gives "150790" and YMD gives "900715".
    format match {
      case "ON" =>
        // Ontario Drivers License birthdate format: YYMMDD with - inserted after the first digit
        dateFormat(birthday, inputFormat, "yyMMdd").patch(1, "-", 0)
      case "DMY" =>
        // Nova Scotia or Prince Edward Island Drivers License birthdate format: DDMMYY
        dateFormat(birthday, inputFormat, "ddMMyy")
      case "YMD" =>
        // Newfoundland and Labrador Drivers License birthdate format: YYMMDD
        dateFormat(birthday, inputFormat, "yyMMdd")
      case _ =>
        // Default Ontario Drivers License birthdate format
        dateFormat(birthday, inputFormat, "yyMMdd").patch(1, "-", 0)
    }
  }

  private def lastName5Letters(last: String): String = {
    val maxLength = 5
    val result = new StringBuilder(maxLength)
    var count = 0
    val len = last.length()
    // Spaces, apostrophes and hyphens are skipped: "O'NEIL" gives "ONEIL" and "LI" gives "LI***".
    var i = 0
    // Max 5 characters
    while (i < len && count < maxLength) {
      val c = last.charAt(i)
      if (c != ' ' && c != '\'' && c != '-') {
        result.append(c)
        count += 1
      }
      i += 1
    }
    // Placeholder if string is less than 5 characters
    result.append("*" * (maxLength - count)).toString()
  }

  private def manitobaDriversLicense(firstName: String, middleName: String, lastName: String): String = {
    // An empty middle name becomes "*", so nameCode is always seven characters.
    val middleInitial = middleName match {
      case "" => "*"
      case _ => initial(middleName)
    }
    val nameCode = s"${lastName5Letters(lastName)}${initial(firstName)}$middleInitial"
    val sb = new StringBuilder()
    (0 until nameCode.length).foreach { i =>
      sb.append(nameCode(i))
      // Insert - every 2 letters
      if ((i + 1) % 2 == 0 && i + 1 < nameCode.length) {
        sb.append('-')
      }
    }
    sb.append(MB.generate).toString()
  }

  private def ontarioDriversLicense(gender: String,
                                    firstName: String,
                                    middleName: String,
                                    lastName: String,
                                    birthdate: String,
                                    province: String): String = {
    val sb = new StringBuilder
    // Last name code: 1st initial, mapped codes of the first two letters, # of vowels after the first letter
    val lastNameVowelCount = vowelCountStr(countVowels(lastName.tail))
    // Maps the first two letters: S->8 and M->6 give "86", so SMITH yields "S8601".
    val lastNameInitials = lastName.map(nameInit => alphabetNumMap(nameInit)).mkString.take(2)
    sb.append(initial(lastName)).append(lastNameInitials).append(lastNameVowelCount)

    // First name code: Separator, mapped initial of first name, # of vowels after the first letter
    val firstNameVowelCount = vowelCountStr(countVowels(firstName.tail))
    // Maps only the first letter, so JOHN yields "-5" plus "01" for the single vowel in "OHN".
    val firstNameInitial = firstName.map(nameInit => alphabetNumMap(nameInit)).mkString.take(1)
    sb.append("-").append(firstNameInitial).append(firstNameVowelCount)

    // Middle name code: mapped initial of first middlename
    val middleNameCode = alphabetNumMap(middleName.headOption.getOrElse(' '))
    sb.append(middleNameCode)

    // Birthdate code - if female: MM + 50
    val birthday = birthdayFormat(birthdate, province)
    val birthdayCode = gender match {
      // Relies on the ON layout "9-00715", where substring(3, 5) is the month "07"; a female gets
      // "9-05715".
      case "FEMALE" | "F" => s"${birthday.take(3)}${birthday.substring(3, 5).toInt + 50}${birthday.takeRight(2)}"
      case _ => birthday
    }
    sb.append(birthdayCode)

    sb.toString()
  }

  private def matchProvince(): String = {
    // These are lazy, so the random generators run only when the chosen branch uses the value. Any
    // gender other than MALE picks a female first name.
    lazy val gender = itemsMapFinal.getOrElse("gender",
      if (DriversLicenseGenerator.random.nextBoolean) "male" else "female").toUpperCase
    lazy val firstName = itemsMapFinal.getOrElse("firstname",
      if (gender == "MALE") maleFirstNameGen.generate else femaleFirstNameGen.generate)
      .toUpperCase
    lazy val middleName = itemsMapFinal.getOrElse("middlename",
      multiNameGen.generate).toUpperCase
    lazy val lastName = itemsMapFinal.getOrElse("lastname",
      lastNameGen.generate).toUpperCase
    // A birthdate supplied in the map must be in yyyy-MM-dd form for birthdayFormat to parse it.
    lazy val birthday = itemsMapFinal.getOrElse("birthdate",
      dateGen.generate).toString
    val sb = new StringBuilder
    // The value is upper-cased, so "on" and "ON" both match.
    val province = itemsMapFinal.getOrElse("province",
      provinceGen.generate).toUpperCase

    province match {
      case "AB" => AB.generate
      case "BC" => BC.generate
      case "MB" => manitobaDriversLicense(firstName, middleName, lastName)
      case "NB" => NB.generate
      // The last-name initial, then YYMMDD, then three random digits: for example "R900715042".
      case "NL" => sb.append(initial(lastName)).append(birthdayFormat(birthday, "YMD")).append(NL_NS.generate).toString()
      case "NS" => sb.append(lastName5Letters(lastName)).append("-").append(birthdayFormat(birthday, "DMY")).append(NL_NS.generate).toString()
      case "NT" | "NU" | "YT" => NT_NU_YT.generate
      case "ON" => ontarioDriversLicense(gender, firstName, middleName, lastName, birthday, province)
      case "PE" => sb.append(prePE.generate).append(birthdayFormat(birthday, "DMY")).append(sufPE.generate).toString()
      // nextInt(9000) + 1000 gives 1000 to 9999, and nextInt(9) + 1 gives 1 to 9.
      case "QC" =>
        // 1st Initial of last name, 4 random numbers -, birthdate(DDMMYY), 0, random number from 1 to 9
        sb.append(initial(lastName)).append(random.nextInt(9000) + 1000).append("-")
          .append(birthdayFormat(birthday, "DMY")).append("-0").append(random.nextInt(9) + 1).toString()
      case "SK" => SK.generate
      // Any unrecognised province code falls back to the Ontario layout, and birthdayFormat also
      // defaults to the ON date form.
      case _ => ontarioDriversLicense(gender, firstName, middleName, lastName, birthday, province)
    }
  }

  override def generate: String = {
    matchProvince()
  }

}

object DriversLicenseGenerator {
  /**
   * A def, so each call returns the ThreadLocalRandom of the calling thread.
   */
  private def random: ThreadLocalRandom = ThreadLocalRandom.current()

  /**
   * Computed once, when the object is initialised, so the date range of dateGen is fixed from that
   * moment.
   */
  private val currentLocalDate: LocalDate = LocalDate.now()

  private lazy val provinces: IndexedSeq[String] = IndexedSeq("AB", "BC", "MB", "NB", "NL",
    "NS", "NT", "NU", "YT", "ON", "PE", "QC", "SK")
  private lazy val provinceGen = new SelectGenerator(provinces)
  private val inputFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd")

  // Alberta
  private val AB = new RegexGenerator("[0-9]{6}-[0-9]{3}")
  // British Columbia
  private val BC = new RegexGenerator("[0-9]{7,8}")
  // Manitoba
  private val MB = new RegexGenerator("[0-9]{3}[A-Z]{2}")
  // New Brunswick
  private val NB = new RegexGenerator("[0-9]{5,7}")
  // Nova Scotia and Newfoundland and Labrador
  private val NL_NS = new RegexGenerator("[0-9]{3}")
  // Northwest Territories, Nunavut, and Yukon
  private val NT_NU_YT = new RegexGenerator("[0-9]{5,6}")
  // Prince Edward Island
  private val prePE = new RegexGenerator("[0-9]{4}")
  private val sufPE = new RegexGenerator("[0-9]{2}")
  // Saskatchewan
  private val SK = new RegexGenerator("[0-9]{8}")

  // Ontario Drivers License Code
  lazy private val dlOntarioLetterNumberCodeMap = Map(
    ' ' -> "0", 'A' -> "1", 'B' -> "1", 'C' -> "2", 'D' -> "2", 'E' -> "3", 'F' -> "3",
    'G' -> "4", 'H' -> "4", 'I' -> "4", 'J' -> "5", 'K' -> "5", 'L' -> "6", 'M' -> "6", 'N' -> "6",
    'O' -> "7", 'P' -> "7", 'Q' -> "7", 'R' -> "7", 'S' -> "8", 'T' -> "8", 'U' -> "8", 'V' -> "8",
    'W' -> "9", 'X' -> "9", 'Y' -> "9", 'Z' -> "9")

  // Generators for dependent fields
  private val maleFirstNameGen = new FirstNameGenerator(maleFemaleAll = "male")
  private val femaleFirstNameGen = new FirstNameGenerator(maleFemaleAll = "female")
  private val multiNameGen = new MultiNameGenerator
  private val lastNameGen = new LastNameGenerator
  /**
   * Random birthdates fall between 80 and 16 years before that fixed date.
   */
  private val dateGen = new DateGenerator(currentLocalDate.minusYears(80), currentLocalDate.minusYears(16))

  /**
   * The keys matchProvince reads from the parsed map.
   */
  val fields = Set("province", "firstname", "middlename",
    "lastname", "birthdate", "gender")

  def getItemsMap(values: String): Map[String, String] = {
    // Only entries with text on both sides of "=" are kept: "province=ON,bad,lastname=" keeps only
    // province. For "a=b=c" only "b" is kept, and with duplicate keys toMap keeps the last one.
    values.split(",").filter(_.matches(".+=.+")).map(str => {
      val splitStr = str.trim.split("=")
      splitStr(0).trim -> splitStr(1).trim
    }).toMap
  }
}
