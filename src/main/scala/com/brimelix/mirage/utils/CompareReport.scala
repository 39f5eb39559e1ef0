package com.brimelix.mirage.utils

/**
 * summary of the differences between two dataframes
 * @param schemaIssues       true if left and right has schema issues
 * @param dataIssues         true if left and right has data issues
 * @param summary            summary of the differences (optional)
 * @param testName           name of test (optional)
 * @param runtime            time taken to run comparison of two dataframes
 */
case class CompareReport(
                          schemaIssues: Boolean,
                          dataIssues: Boolean,
                          summary: Option[String],
                          testName: Option[String],
                          runtime: Double) {
  /**
   * Passes only when neither schema nor data issues are set; summary, testName and runtime never
   * affect this result.
   */
  val passed: Boolean = !schemaIssues && !dataIssues
}
