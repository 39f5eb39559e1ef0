package com.brimelix.mirage.utils

/** a single example of difference between two dataframes */
case class Difference(key: String, columnName: String, leftVal: String, rightVal: String)
