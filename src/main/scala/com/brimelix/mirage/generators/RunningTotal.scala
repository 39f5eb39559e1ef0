/*
 * Case class pairing a Double threshold with a String named next.
 */
package com.brimelix.mirage.generators

case class RunningTotal(threshold:Double, next:String)
