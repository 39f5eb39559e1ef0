/*
 * Immutable record pairing a column name, a count and distinct string pairs.
 */
package com.brimelix.mirage.utils

case class AggDiff(columnName: String, count: Long, data: Set[(String, String)])
