package com.brimelix.mirage.utils

/** a sampled difference between two dataframes */
case class SampleResult(columnName: String, count: Long, examples: String)
