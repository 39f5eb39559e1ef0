/*
 * Builds a random Canadian street address string from a number between 0 and 9999, a street name,
 * a street abbreviation and a street direction, each picked from resource text files, plus a city,
 * a province code and a postal code. The province argument can be a full name in any case or a
 * two-letter code. matchAbbrev resolves it to a name/code pair. The full name finds a block of
 * cities in city_ca.txt, and the code is passed to PostalCodeGenerator. An unknown province throws
 * a RuntimeException when generate runs, not at construction.
 */
package com.brimelix.mirage.generators

case class AddressGenerator(provinces: String = "Ontario") extends Generator[String] {

  import AddressGenerator._

  private def makeAddress(streetPrefix:Int,
                          streetName:String,
                          streetAbbrev:String,
                          streetDirection:String) : String = {
    // Rereads city_ca.txt on every call.
    val (city, province) = getMatches(provinces)
    val postalCode = PostalCodeGenerator(province).generate
    s"$streetPrefix $streetName " +
      s"$streetAbbrev $streetDirection," +
      s"$city, $province $postalCode"
  }

  /**
   * Generates one element on type T.
   */
  override def generate: String = makeAddress(streetPrefix.generate, streetName.generate,
    streetAbbrev.generate, streetDirection.generate)
}

object AddressGenerator {

  private val canadianProvinceMap =  Map(
    "Ontario" -> "ON",
    "Alberta" -> "AB",
    "British Columbia" -> "BC",
    "Quebec" -> "QC",
    "Manitoba" -> "MB",
    "New Brunswick" -> "NB",
    "Newfoundland And Labrador" -> "NL",
    "Northwest Territories" -> "NT",
    "Nova Scotia" -> "NS",
    "Nunavut" -> "NU",
    "Prince Edward Island" -> "PE",
    "Saskatchewan" -> "SK",
    "Yukon" -> "YT"
  )

  private def txtToArray(path:String):Array[String] = {
    val source = scala.io.Source.fromInputStream(getClass.getResourceAsStream(path))
    try source.getLines().toArray finally source.close()
  }

  private val streetName = SelectGenerator(txtToArray(path = "/streetname.txt"))
  private val streetPrefix = IntGenerator(0, 9999)
  private val streetAbbrev = SelectGenerator(txtToArray("/street_abbreviations.txt"))
  private val streetDirection:SelectGenerator[String] = SelectGenerator(txtToArray("/street_direction.txt"))

  private def matchCities(cities:Array[String], province:String):Array[String] = {
    val provStart = cities.indexOf(province)
    provStart match {
      case i if i != -1 =>
        // The cities are the lines after the province's full-name line, up to the first empty or
        // single-space line. For example, the lines Ontario, Toronto, Ottawa and a blank line give
        // Toronto and Ottawa.
        cities.drop(i+1).takeWhile(c => !c.isEmpty && c != " ")
      case _ =>
        throw new RuntimeException(s"That province is not found from the list")
    }
  }

  private def getMatches(province:String): (String, String) = {
    val cities = txtToArray(path = "/city_ca.txt")

    val mappedAbbrev = matchAbbrev(province).toArray.head
    (SelectGenerator(matchCities(cities, mappedAbbrev._1)).generate, mappedAbbrev._2)
  }

  private def matchAbbrev(province:String):Map[String, String] = {
    // Title-cases each word, so "nova scotia" becomes "Nova Scotia". If no full name matches, the
    // upper-cased input is checked against the codes, so "ns" also resolves.
    val formatProvince = province.toLowerCase.split(' ').map(_.capitalize).mkString(" ")
    formatProvince match {
      case p if canadianProvinceMap contains p =>
        canadianProvinceMap.filter(t => t._1 == p)
      case _ if canadianProvinceMap.values.exists(_ == province.toUpperCase) =>
        canadianProvinceMap.filter(t => t._2 == province.toUpperCase)
      case _ => throw new RuntimeException(s"That province is not found, must provide a valid province.")
    }
  }
}
