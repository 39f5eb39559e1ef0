package com.brimelix.mirage.generators

import java.io.File
import java.text.Normalizer.{Form, normalize}
import java.util.concurrent.ThreadLocalRandom

import org.apache.commons.io.FileUtils
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.{DataFrame, SparkSession}

import scala.collection.JavaConverters._
import scala.util.Try

/**
  * Name generator that produces name from a dictionary
  */
case class AiNameGenerator(weightFile: String, maxLength: Int = 15) extends Generator[String] {
  require(maxLength > 1, "Names must have more than 1 letter")

  /**
   * The map is transient and lazy, so it is not serialized with the generator and is loaded on
   * first use after deserialization.
   */
  @transient lazy val weightMap: Map[String, Array[RunningTotal]] = AiNameGenerator.loadWeights(weightFile)
  @transient lazy val starts: Array[String] = weightMap.keys.filter(_.startsWith("<")).toArray

  override def generate: String = {
    var curr: String = starts(ThreadLocalRandom.current().nextInt(starts.length))
    val sb = new StringBuilder
    sb.append(curr.tail)
    var lastChar = curr.last
    // Output starts with two letters and adds at most one per step, so it can reach maxLength + 1
    // characters.
    var ind = 1
    // walk the chain until the end marker or the length limit is reached
    while (ind < maxLength && curr.last != '>') {
      val letFreq = weightMap(curr)
      val nextPos = ThreadLocalRandom.current().nextDouble()
      var next = letFreq.indexWhere(_.threshold >= nextPos)
      // Cumulative sums of doubles can end just under 1.0, so a draw above the last threshold
      // takes the last successor.
      if (next == -1) {
        next = letFreq.length-1
      }
      curr = letFreq(next).next
      lastChar = curr.last
      if (lastChar != '>') {
        sb += lastChar
      }
      ind += 1
    }
    sb.toString()
  }
}

object AiNameGenerator extends Serializable {

  /**
    * Tries to load the provided file from resources or the file system
    *
    * @param filePath the file location
    * @return a sequence of lines representing the file
    */
  def loadFileLines(filePath: String): Seq[String] = {
    Try {
      val stream = getClass.getResourceAsStream(filePath)
      scala.io.Source.fromInputStream(stream).getLines().toSeq
    }.getOrElse(FileUtils.readLines(new File(filePath), "utf-8").asScala)
  }

  /**
    * Generates a weighting of letter tokens based on relative frequency
    *
    * @param spark session
    * @return weighted dataframe
    */
  def generateWeights(spark: SparkSession, listPath: String): DataFrame = {
    import spark.implicits._
    val names = loadFileLines(listPath).toDS
    // Thresholds are running totals per token1, ordered by token2. If "<ab" is followed by "abc"
    // twice and "abd" once, "abc" gets 0.667 and "abd" gets 1.0. distinct collapses the repeated
    // rows of each pair before summing.
    names.as[String]
      .where(length(regexp_replace('value, "[^A-Za-z]", "")) > 1)
      .map(s => {
        // NFKD followed by dropping marks strips accents. Runs of spaces, dots or hyphens become
        // one '-'.
        val clean = normalize(s, Form.NFKD)
          .replaceAll("[\\p{M};]", "")
          .replaceAll("[- .]+", "-")
        (s, s"<$clean>".sliding(3).toArray)
      })
      .map(n => (n._1, n._2, n._2.sliding(2).map(s => (s.head, s(1))).toArray))
      .toDF("text", "ngrams", "chain")
      .drop("ngrams", "text")
      .withColumn("chain", explode('chain))
      .withColumn("token1", $"chain._1")
      .withColumn("token2", $"chain._2")
      .withColumn("token1count", count("*").over(Window.partitionBy("token1")))
      .withColumn("token2freq", count("*")
        .over(Window.partitionBy("token1", "token2")) / 'token1count.cast("double"))
      .distinct
      .withColumn("token2threshold", sum("token2freq")
        .over(Window.partitionBy("token1").orderBy("token2")))
      .select('token1.as("text"), 'token2threshold.as("threshold"), 'token2.as("next"))
  }

  /**
    * Write the weights file as a csv
    *
    * @param weights the weight dataframe derived from generateWeights
    * @param outputPath the file output path
    */
  def writeWeights(weights: DataFrame, outputPath: String): Unit = {
    import weights.sparkSession.implicits._
    val text = weights.as[(String, Double, String)]
      .collect
      .map { case (token, threshold, next) => s"$token, $threshold, ${next.last}" }
    FileUtils.writeLines(new File(outputPath), text.toSeq.asJava)
  }

  /**
    * Load a weight file from path
    *
    * @param filePath weight file
    * @return map of weight tokens
    */
  def loadWeights(filePath: String): Map[String, Array[RunningTotal]] = {
    loadFileLines(filePath).map(line => {
      // Each line is "token, threshold, last char". The full next trigram is rebuilt from the
      // token's last two characters plus that char, so "<ab" and "c" give "abc". The trims are
      // needed because writeWeights separates fields with ", ".
      val Array(text, threshold, next) = line.split(",")
      val trimText = text.trim
      (trimText, RunningTotal(threshold.toDouble, trimText.tail + next.trim))
    }).groupBy(_._1)
      .mapValues(_.map(_._2).sortBy(_.threshold).toArray)
  }

  /**
    * Convert a weight dataframe to a weight map
    *
    * @param weights weight dataframe
    * @return map of weight tokens
    */
  def weightDFToMap(weights: DataFrame): Map[String, Array[RunningTotal]] = {
    import weights.sparkSession.implicits._
    weights.as[(String, Double, String)]
      .collect
      .map { case (text, threshold, next) => (text, RunningTotal(threshold, next)) }
      .groupBy(_._1)
      .mapValues(_.map(_._2).sortBy(_.threshold).toArray)
  }
}
