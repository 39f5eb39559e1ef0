package com.brimelix.mirage

import com.brimelix.mirage.generators.{Generator, MappingGenerator, RegexGenerator}
import org.apache.log4j.Logger
import org.apache.spark.sql.types._
import org.apache.spark.sql.{DataFrame, Row, SparkSession}

import scala.annotation.tailrec

/** Helper class to manage generating and ensuring 1-1 matching when creating sets of value pairs.
  *
  * @param spark
  * The active Sparksession
  * @param gen
  * The Generator to produce data with
  * @param dataType
  * The data type produced by the generator
  * @param maxIter
  * The max number of iterations allowed when generating a set of data. If a set is not constructed with cardinality >= the target
  * then an error will be thrown to indicate that the Generator doesn't have sufficient cardinality to produce a satisfactory number
  * of distinct values. After each batch, a distinct set of all values is taken so the ultimate goal is to build a population of
  * unique values >= the target set size.
  */
class OneToOneMatchSet(spark: SparkSession, gen: Generator[_] , dataType: String = "string",
                       maxIter: Int = 10, multiSchema: Option[StructType] = None) extends Serializable {

  /**
   * The random 16-letter suffix keeps each instance's temp view names apart; each iteration
   * registers its own view as viewBase plus the iteration number.
   */
  val viewBase = MappingGenerator.MappingTablePrefix + new RegexGenerator("[a-z_]{16}").generate

  val schema: StructType = multiSchema.getOrElse(new StructType().add("value", dataType))

  /**
    * Generate a set of values with a set cardinality.
    */
  def genSet(targetSize: Int): DataFrame = {
    // Passing null is fine because iteration 1 never reads curr.
    genSetHelper(null, targetSize, 1)
  }

  /**
    * Recursively build a set of column value >= targetSize or fail once the maxIter is exceeded
 */
  @tailrec
  final def genSetHelper(curr: DataFrame, targetSize: Int, iter: Int): DataFrame = {
    iter match {
      case 1 => // Base Case - On the first iteration just produce an initial batch of values
        // The first batch is 1.5 times the target to make up for duplicates that distinct removes.
        // For a target of 1000, this is 1500 rows.
        val next = spark.createDataFrame(spark.range((targetSize * 1.5).toInt).rdd.map { _ =>
          if (schema.size > 1) {
            Row.fromSeq(gen.generate.asInstanceOf[Seq[Any]])
          } else {
            Row(gen.generate)
          }
        }, schema).distinct()
        next.cache.createOrReplaceTempView(viewBase + iter)
        genSetHelper(next, targetSize, iter + 1)

      case i => // Recursive Case - generate a new batch
        val currCount = curr.count
        // Trimming to exactly targetSize keeps one value for each key index in matchKVs.
        if (currCount > targetSize) {
          curr.limit(targetSize)
        } else if (currCount == targetSize) {
          curr
        } else if (i > maxIter) {
          // Past maxIter, it throws only when the last batch left curr short of the target.
          throw new RuntimeException(s"Unable to generate sufficient unique values or one-to-one sanitization " +
            s"using ${gen}. Consider broadening criteria.")
        } else {
          val scaleFactor = Math.pow(1.5, i)
          // The shortfall is scaled by 1.5^i, with at least 100 rows. For a target of 1000 with
          // 900 held at i=2, this is 100 * 2.25 = 225 rows.
          val next = spark.createDataFrame(spark.range(Math.max((targetSize - currCount) * scaleFactor, 100).toInt).rdd.map { _ =>
            if (schema.size > 1) {
              Row.fromSeq(gen.generate.asInstanceOf[Seq[Any]])
            } else {
              Row(gen.generate)
            }
          }, schema)
          // The union before distinct keeps every unique value found so far, so the set only
          // grows.
          val nextVersion: DataFrame = curr.union(next).distinct()
          nextVersion.cache.createOrReplaceTempView(viewBase + i)
          genSetHelper(nextVersion, targetSize, iter + 1)
        }
    }
  }

  /**
    * Produce key-> value pairs of unique key to generated replacement value in a new col "newColName".
    * @return keys and produced values;
    */
  def producePairs(keysDF: DataFrame, newColName: String): DataFrame = {
    // keysDF is evaluated twice, by count here and by rdd in matchKVs.
    if (!keysDF.storageLevel.useMemory) {
      Logger.getLogger(this.getClass).warn("Dataset keysDF is not a cached data source")
    }

    val newVals: DataFrame = genSet(keysDF.count.toInt)
    matchKVs(keysDF, newVals, newColName)
  }


  /**
    * Helper function to bind a set of new values to a dataset keys ensuring a 1-1 match.
    */
  def matchKVs(keysDF: DataFrame, valsDF: DataFrame, newColName: String): DataFrame = {
    // Keys and values are paired by position. The inner join drops any key whose index has no
    // value.
    val keys = keysDF.rdd.map(_.get(0)).zipWithIndex().map(r => (r._2, r._1))
    val newVals = valsDF.rdd.zipWithIndex.map(r => (r._2, r._1.get(0)))
    val rdd = keys.join(newVals).mapPartitions(iter => {
      // Swaps only happen within one partition of the joined pairs.
      val kvs: Array[(Any, Any)] = iter.map(i1 => (i1._2._1, i1._2._2)).toArray
      var i = 0
      while (i < kvs.length) {
        val item = kvs(i)

        // Cant balance - got null as a key make sure the rep is nulllified
        if (item._1 == null) {
          // A null key gets a null replacement.
          kvs(i) = (null, null)
        }
        // Equals
        else if (item._1 == item._2) {
          // Swap with the first non null partner that wont cause a collision
          val swapPartner = kvs.indexWhere(x => x._2 != null && (x._2 != item._1 && x._1 != item._2))
          if (swapPartner == -1) {
            throw new RuntimeException("Not able to satisfy constraint that oneone elements don't equal for key " + item._1)
          }
          val partner = kvs(swapPartner)
          kvs(swapPartner) = (partner._1, item._2)
          kvs(i) = (item._1, partner._2)
        }
        i += 1
      }

      // Map back to the col -> 1to1 value col
      kvs.map(t => Row(t._1, t._2)).iterator

    })
    val keyColSchema = keysDF.schema.head
    // The key column keeps keysDF's first field, and the new column uses dataType.
    val schema = new StructType().add(keyColSchema).add(newColName, dataType)
    spark.createDataFrame(rdd, schema)
  }

}
