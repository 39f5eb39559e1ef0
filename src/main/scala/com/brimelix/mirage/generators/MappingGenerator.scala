package com.brimelix.mirage.generators

import com.brimelix.mirage.utils.MirageUtils
import org.apache.spark.sql.{DataFrame, Row, SparkSession}
import org.apache.spark.sql.functions.expr
import org.apache.spark.sql.types.LongType

trait MappingBase extends MultiColumnSchema {
  def viewName: String
  def fakeJoinKey: String
  def colNames: Seq[String]
}

object MappingGenerator {
  val MappingTablePrefix: String = "mapping_table_"
}

/**
  * Consumes an original [[tableLocation]], extracts out a set of columns as specified in [[transforms]], picking field names with [[fieldNames]],
  * and allows a Mirage style generation via [[MappingGenerator#generate]].
  *
  * This generator registers another view as the mapping table.
  *
  * @param tableLocation The location of the original table the mapping will take place on
  * @param fieldNames An optional set of field names, matching the length of [[transforms]]
  * @param transforms The transforms to be generated
  * @param spark The spark session we'll be doing the work on
  */
case class MappingGenerator(
  private val tableLocation: String,
  val fieldNames: Option[Seq[String]],
  val transforms: Seq[String]
)(implicit private[this] val spark: SparkSession) extends Generator[Long] with MappingBase {

  require(transforms.nonEmpty, "We need some transforms to extract the desired columns")

  /**
   * A random suffix gives each instance its own view name, because registering an existing name
   * replaces that view.
   */
  override val viewName: String = MappingGenerator.MappingTablePrefix + RegexGenerator("[a-z_]{16}").generate

  // Builds the distinct, indexed mapping table and registers it as a view
  private val (rowCount, dataSchema) = {
    val df: DataFrame = MirageUtils.loadTableFile(tableLocation)

    // Names pair with transforms by position; zip silently drops extras when the lengths differ.
    val namedTransforms = fieldNames match {
      case Some(names) =>
        names
          .zip(transforms)
          .map { case (name: String, transform) => expr(transform).as(name) }
      case None =>
        transforms.map{transform => expr(transform)}
    }

    val extract =
      df.select(namedTransforms:_*)
        .distinct()

    // zipWithIndex numbers the distinct rows 0 to n-1, appended last to match this schema order.
    val joiningSchema = extract.schema.add("index", LongType, nullable = false)

    val indexed =
      extract.rdd.zipWithIndex()
        .map{r => Row.fromSeq(r._1.toSeq :+ r._2)}

    // Cached so the count and queries on the view reuse one computed result rather than redoing
    // distinct and indexing.
    val end = spark.createDataFrame(indexed, joiningSchema).cache
    end.createOrReplaceTempView(viewName)

    (end.count, extract.schema)
  }

  override val colNames: Seq[String] = fieldNames.getOrElse(dataSchema.map(f => f.name).filter(name => name != "index"))

  /**
   * Each generated value picks a row index in the mapping table.
   */
  private val rowGenerator = LongGenerator(0, rowCount)

  override def generate: Long = rowGenerator.generate

  /**
   * Given field names must be non-empty, or head throws.
   */
  override val fakeJoinKey: String = "mmg_orig_" + colNames.head

  override def schema = dataSchema
}
