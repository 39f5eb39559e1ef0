// Replacement for the regex-driven string generator that no registry serves under this name: it
// hands the work on to Generex, which draws a random string matching the regex.
package nl.flotsam.xeger

import com.mifmif.common.regex.Generex

class Xeger(regex: String) {
  private val generex = new Generex(regex)

  def generate: String = generex.random()
}
