package com.brimelix.mirage

import java.util.concurrent.ThreadLocalRandom

import com.brimelix.mirage.config.Table.TableDataFrameOps
import com.brimelix.mirage.config.{Sink, Table, Sanitizer => SanitizerSpec}
import com.brimelix.mirage.generators.Generator
import com.brimelix.mirage.utils.MirageUtils
import org.apache.log4j.Logger
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, row_number}
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.{DataFrame, Row, SparkSession}

import scala.collection.mutable

/**
 * The table sanitizer is meant to replace a column which contains
 * sensitive information with a new column which contains representative, but
 * not sensitive data.  This class supports three types of sanitization
 * schemes: 'oneone', 'onemany' and 'manyone'.
 *
 */
object TableSanitizer {
  private val logger: Logger = Logger.getLogger(this.getClass.getSimpleName)

  /**
   * Replaces columns in a table with sanitized columns of generated data.
   * The sanitizeSpec parameter is a Seq of Sanitizers which specify how
   * each column should be sanitized.
   * @param source The source data as a DataFrame
   * @param sanitizeSpec The specification for how to sanitize the data,
   *                     as a Seq[Sanitizer]
   * @return A sanitized DataFrame
   */
  def sanitize(source: DataFrame, sanitizeSpec: Seq[SanitizerSpec]):
  DataFrame = {

    implicit val spark: SparkSession = source.sparkSession
    val manyOnes: mutable.ArrayBuffer[String] = new mutable.ArrayBuffer[String]
    val colsOrder = source.columns ++ sanitizeSpec.map(_.name)
    val newCols = for (san <- sanitizeSpec) yield {
      val (_, generator, returnType) = Table.createGenerator(san.spec)
      val (name, newColName) = (san.source, san.name)
      logger.info(s"Generating new data for $newColName")
      // TODO: Check that data type is the same as that of the source column
      val schema = new StructType()
        .add(name, source.schema.find(_.name == name).map(_.dataType).get)
        .add(newColName, returnType)

      // Grouped mappings are kept as session temp views named after the group, so they carry over
      // between calls to sanitize.
      san.group match {
        case Some(grp) =>
          val viewName = s"match_set_$grp"
          val keys = source.select(col(name)).distinct()
            .withColumnRenamed(name, "key")
          updateMatchSetView(viewName, generator, returnType, keys, san
            .sanitizer)
          val df = spark.table(viewName).withColumnRenamed("key", name)
            .withColumnRenamed("value", newColName)
          List(name) -> df
        case None =>
          san.sanitizer match {
            case "oneone" =>
              val keys = source.select(col(name)).distinct()
              val setGen = new OneToOneMatchSet(spark, generator, returnType)
              List(name) -> setGen.producePairs(keys, newColName)
            case "onemany" =>
              val context = spark.sparkContext
              // First we want to get the source column
              val keys: Seq[_] = source.select(col(name)).collect()
                .map(_.get(0)).toSeq
              // then generate a random set of the same size
              val valueSet = keys.indices.map(_ => generator.generate)
              // parallelize them into an rdd
              val rdd = context.parallelize(keys.zipAll(valueSet, null, null)
                .map(ab => Row(ab._1, ab._2)))
              // and finally turn that rdd into a dataframe
              val df = spark.createDataFrame(rdd, schema)
                .withColumn(s"sanitize__temp__$name",
                  row_number().over(Window.orderBy(name)))
              manyOnes += name
              List(name, s"sanitize__temp__$name") -> df
            case "manyone" =>
              val context = spark.sparkContext
              // First we want to get the source column
              val keys = source.select(col(name)).distinct().collect()
                .map(_.get(0)).toSeq

              // Random collections will almost certainly have collisions, so
              // we're going to reject those and keep trying until we have
              // the desired amount
              val soFar = mutable.HashSet[Any]()
              // For 5 keys the target is 1 to 4 distinct values, so some keys always share a value.
              // With no key or one key the target is 1 value.
              val ceiling = ThreadLocalRandom.current().nextInt(1, math.max(keys.size, 2))
              var i = 0 // keeping track of how many attempts we've made
              // Stops after 10 rounds, so soFar can stay below ceiling if the generator keeps
              // repeating values.
              while (soFar.size < ceiling && i < 10) {
                val remaining = ceiling - soFar.size
                val newVals = (0 until remaining).map(_ => generator.generate)
                soFar ++= newVals
                i += 1
              }
              val asSeq = soFar.toSeq
              // then generate a random set mapping to those target values
              val valueSet = keys.indices
                .map(_ => {
                  val pos = ThreadLocalRandom.current().nextInt(asSeq.length)
                  asSeq(pos)
                })
              // Both sequences have the same length, so the null padding is never used. The keys
              // are distinct, so toMap drops no pair.
              val map = keys.zipAll(valueSet, null, null).toMap
              val rdd = context.parallelize(map.map(ab => Row(ab._1, ab._2))
                .toSeq)
              List(name) -> spark.createDataFrame(rdd, schema)
            case _ =>
              throw new RuntimeException("There are only 3 sanitizer types " +
                "allowed: oneone, onemany and manyone")
          }
      }
    }
    // Numbers the source rows the same way as the generated frame, ordered by the source column.
    // Joining on (column, row number) then gives each duplicate source value its own generated
    // value. A window with no partition puts all rows in one partition.
    val sourceRowNum = manyOnes.foldLeft(source)((df, colName) =>
        df.withColumn(s"sanitize__temp__$colName",
                      row_number().over(Window.orderBy(colName))))
    // The left join keeps every source row. The select puts the sanitized columns after all source
    // columns, in spec order.
    val tableDF = newCols.foldLeft(sourceRowNum)((curr, n) => curr.join(n._2, n
      ._1
      , "left"))
      .select(colsOrder.head, colsOrder.tail: _*)
    // The row-number helper columns are only join keys and are removed from the output.
    tableDF.drop(manyOnes.map(c => s"sanitize__temp__$c"): _*)
  }

  /**
   * This method does all the work for transforming source data into
   * sanitized output.  It loads the data, sanitizes it, runs any necessary
   * transforms, drops any columns that we don't want in the output, and
   * writes its results to the specified location.
   *
   * @param table The table which we are generating
   */
  def processTable(table: Table)(implicit spark: SparkSession): Unit = {
    require(table.sanitize.nonEmpty, "sanitize tag must be set in order " +
      "to generate the dataset")
    require(table.source.nonEmpty, "source tag must be specified in order to " +
      "generate a sanitized dataset")
    require(table.location.nonEmpty, "location must be specified so that we " +
      "can put the resulting table somewhere")
    val path = table.location.get
    table.name.foreach(n => logger.info(s"Sanitizing table $n, writing results to location $path"))
    val sanitizeSpec = table.sanitize.get
    val source = MirageUtils.loadTableFile(table.source.get)
    val afterSanitization = TableSanitizer.sanitize(source, sanitizeSpec)
    val tableDF = afterSanitization
      .doTransforms(table.transforms)
      .doDrops(table.drops)

    Sink(path).writeData(tableDF)
  }

  private def updateMatchSetView(viewName: String, generator: Generator[_],
                                 dataType: String,
                                 newKeys: DataFrame, sanitizer: String)
                                (implicit spark: SparkSession): Unit = {
    // TODO: Break this beast into smaller pieces
    val oldPairs = if (spark.catalog.tableExists(viewName)) {
      spark.table(viewName)
    }
    else {
      // Keys and values share one type, so the value type must match the key type.
      val schema = new StructType().add("key", dataType).add("value", dataType)
      spark.createDataFrame(spark.sparkContext.emptyRDD[Row], schema)
    }
    val oldKeys = oldPairs.select("key").distinct()
    val oldVals = oldPairs.select("value").distinct()

    // substring(10) strips the 10-character "match_set_" prefix, leaving the group name for the
    // error message.
    require(oldVals.schema.head.dataType.typeName == dataType, s"Data " +
      s"type $dataType incompatible with group ${viewName.substring(10)}")

    val target = oldKeys.union(newKeys).distinct().count().toInt

    // Only keys not already in the group's view get new values, so every sanitizer that shares a
    // group in this session maps a key to the same value.
    val unpaired = newKeys.join(oldKeys, Seq("key"), "left_anti")
    val oneToOneMatchSet = new OneToOneMatchSet(spark, generator, dataType)
    val newVals = oneToOneMatchSet.genSetHelper(oldVals, target, 2)
    val unmatched = newVals.join(oldVals, Seq("value"), "left_anti")
    val newPairs = oneToOneMatchSet.matchKVs(unpaired, unmatched, "value")

    val pairs = newPairs.union(oldPairs).distinct()
    spark.catalog.dropTempView(viewName)
    pairs.createOrReplaceTempView(viewName)
  }

}
