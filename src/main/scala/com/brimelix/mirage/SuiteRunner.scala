/*
 * Runs each suite check whose skip flag isn't set through Mirage.processComparison, logs a
 * PASS/FAIL summary with one line per report, writes it to the suite's report file if one is
 * given, and returns the reports in check order.
 */
package com.brimelix.mirage

import com.brimelix.mirage.config.Suite
import com.brimelix.mirage.utils.CompareReport
import org.apache.commons.io.{FileUtils, FilenameUtils}
import org.apache.log4j.Logger

object SuiteRunner {

  private val logger = Logger.getLogger(getClass)

  def run(suite: Suite): Seq[CompareReport] = {

    val reports = suite.checks.collect {
      // A missing skip flag counts as false, so such checks run.
      case c if !c.skip.getOrElse(false) => Mirage.processComparison(c)
    }

    val summary = summarize(reports)

    logger.info(summary)

    suite.report.foreach(file => {
      // Overwrites any existing file, with path separators converted for the platform.
      FileUtils.writeStringToFile(new java.io.File(FilenameUtils.separatorsToSystem(file)), summary + System.lineSeparator(), "utf-8")

    })

    reports
  }

  def summarize(reports: Seq[CompareReport]): String = {
    reports.map(report => {
      def runtimeText: String =  " - " + report.runtime + " sec"
      val name = report.testName.fold("")(n => s" - $n")
      // Tested first so both issues are named, not just schema.
      if (report.schemaIssues && report.dataIssues)
        s"FAIL$name$runtimeText: Schema and Data Issues"
      else if (report.schemaIssues)
        s"FAIL$name$runtimeText: Schema Issues"
      else if (report.dataIssues)
        s"FAIL$name$runtimeText: Data Issues"
      else s"PASS$name$runtimeText"
    }).mkString(System.lineSeparator())
  }
}
