package com.brimelix.mirage.generators

import com.brimelix.mirage.OneToOneMatchSet
import com.brimelix.mirage.generators.MultiColumnGenerator.MergeItem
import org.apache.spark.sql.types.{LongType, StructType}
import org.apache.spark.sql.{DataFrame, Row, SparkSession}

/**
  * Generator for creating columns with unique values, backed by [[OneToOneMatchSet]].
  *
  * Rather than simply taking in a [[Generator]], this generator operates on a sequence of them,
  *  merging their outputs into the resulting generator. (e.g. first name and last name, first name and sin)
  *
  * Implementation notes:
  *
  *  For each input generator, a [[OneToOneMatchSet]] creates a table with a set of unique values,
  *   and an 'index' column is zipped on.
  *  A range from 0 to length is also created, and every set of values is joined against it on 'index'.
  *  The result is registered as a temp view under [[viewName]].
  *  @see MultiColumnGenerator
  *  @param  generators The list of generator 'ingredients'.  Each ingredient has a name
  *          and a data generator, along with metadata about how to fit it into the resulting
  *          schema.
  *  @param  length The number of unique values to generate
  */
case class UniqueGenerator(generators: Seq[MergeItem], length:Int )
                          (implicit spark: SparkSession)
  extends Generator[Long] with NeedsId with MappingBase {

  /**
   * The random suffix gives each instance its own view; createOrReplaceTempView would otherwise
   * replace another instance's table.
   */
  override val viewName: String = MappingGenerator.MappingTablePrefix + RegexGenerator("[a-z_]{16}").generate

  /**
   * generators must be non-empty; head throws on an empty sequence.
   */
  override val fakeJoinKey: String = "ug_" + generators.head.name

  {

    // build up the merged table
    val base: DataFrame = spark.range(length).toDF("index")

    // Inner joins on index keep only indices every set provides, so the result holds at most
    // length rows.
    val joinDf = generators.foldLeft(base)((df, gen) => {
      val generator = gen.generator
      // get a dataframe back with len unique values

      val uniqueValues = generator match {
        // if we have a mapping generator, we don't need to do all the work to guarantee unique values
        //  the same must hold true for the mappings themselves
        case m: MappingGenerator => spark.table(m.viewName)
        // A group led by a MultiColumnGenerator takes that generator's schema for the whole group.
        case group @ GroupGenerator((m: MultiColumnGenerator, _), _*) => makeUniqueValues(group, m.schema)
        // Like mapping views above, existing unique views are joined as-is, so they must already
        // carry an index column.
        case m: UniqueGenerator => spark.table(m.viewName)
        case m: MultiColumnGenerator => makeUniqueValues(m, m.schema)
        // if a simple generator, create a one,one matcher to fill it
        case _ => {

          // build out a quick schema around our field name and type
          val schema = new StructType()
              .add(gen.name, gen.dataType)

          makeUniqueValues(generator, schema)
        }
      }

      // join to current; the index will ensure there's
      //  not a lot of duplication
      df.join(uniqueValues, "index")
    })

    // Must run before schema below, which reads this view back.
    joinDf.createOrReplaceTempView(viewName)
  }

  /**
   * index is dropped so only generated columns are exposed.
   */
  val schema: StructType = spark.table(viewName).drop("index").schema

  val colNames: Seq[String] = schema.names

  /**
    * Creates a data frame with several unique values and an index
    * @param generator The generator that should provide data for this frame
    * @param schema The schema used to set up the underlying 1,1 matcher
    * @return The unique values dataframe
    */
  private def makeUniqueValues(generator: Generator[_], schema:StructType): DataFrame = {
    val setGen = new OneToOneMatchSet(spark, generator, multiSchema = Some(schema))

    // get an initial copy of the data
    val uniqueSet: DataFrame = setGen.genSet(this.length)

    // creating an index column (will help keep num rows down as we won't have to cross join
    //  every field in each merge generator together to guarantee uniqueness)
    val joiningSchema = uniqueSet.schema.add("index", LongType, nullable=false)
    // zipWithIndex numbers rows consecutively from 0, matching the ids from spark.range.
    val indexed = uniqueSet.rdd.zipWithIndex()
        .map(r => Row.fromSeq(r._1.toSeq :+ r._2))

    // rebuild a dataframe that carries the index column
    spark.createDataFrame(indexed, joiningSchema).cache()
  }

  // the generate function here should never be called.
  //  instead, the plan execution should identify the id placeholder column
  //  and merge directly on that
  override def generate: Long =
    // Always throws; callers must join on the id column instead.
    throw new RuntimeException("No direct implementation provided for UniqueGenerator, as we will simply refer to the range id as the join key")
}
