package com.brimelix.mirage.utils

import com.github.difflib.text.DiffRowGenerator
import com.brimelix.mirage.config.Sink
import org.apache.commons.io.FilenameUtils
import org.apache.spark.sql.{DataFrame, Dataset, Row, SparkSession}
import org.apache.spark.sql.functions.{array_sort, col, concat_ws, map_entries}
import org.apache.spark.sql.types.{DataType, MapType, StructField, StructType}

import scala.collection.JavaConverters._

object TableCompare {

  /**
   * Extracts the join key, which is stored in the last column of the row.
   * @param r a sql row
   * @return the key, or null for a null row
   */
  private def key(r: Row): String = if (r == null) null else r.getString(r.length - 1)

  /**
   * Function to identify the column differences between the two dataframes
   *
   * @param aCols Columns from left DF
   * @param bCols Columns from right DF
   * @return The difference of columns, formatted as a "visual diff"
   */
  private def makeDiffList(aCols: Seq[String], bCols: Seq[String], spark: SparkSession): String = {
    import spark.implicits._
    // Empty tags make the inline diff markers invisible in the output.
    val func = new java.util.function.Function[java.lang.Boolean, String] {
      override def apply(t: java.lang.Boolean): String = ""
    }
    val generator = DiffRowGenerator.create()
      .showInlineDiffs(true)
      .inlineDiffByWord(true)
      .oldTag(func) //hide old markers
      .newTag(func) //hide new markers
      .build()
    // Keep only lines that changed between LEFT and RIGHT.
    val rows = generator.generateDiffRows(aCols.asJava, bCols.asJava).asScala.filterNot(r => r.getOldLine == r.getNewLine)
    // Pass the full row count so showString does not cut the table off.
    val numRows = rows.length //Show all rows
    val df = rows.map(r => (r.getOldLine, r.getNewLine)).toDF("LEFT", "RIGHT")
    // render the table the way `.show()` would, but as a string
    MirageUtils.showString(df, numRows, 120)
  }

  /**
   * The schema report returns an Optional string for schema differences
   *
   * @param aSchema Schema for Left Dataset
   * @param bSchema Schema for Right Dataset
   * @return The schema difference report, if schemas are different
   */
  def schemaReport(aSchema: StructType, bSchema: StructType, spark: SparkSession): Option[String] = {
    val aCols = aSchema.map(_.name)
    val bCols = bSchema.map(_.name)
    val schemaOrderMatches = aCols.mkString(",") == bCols.mkString(",")
    // Each LEFT column is paired with the RIGHT column of the same name, in name order, and only
    // pairs with different types are reported; a column missing on one side pairs with nothing.
    val dataTypesMismatch = aSchema
      .sortBy(_.name)
      .flatMap(a => bSchema.find(_.name == a.name).map(a -> _))
      .collect({
        case (StructField(name1, type1, _, _), StructField(name2, type2, _, _)) if name1 == name2 && type1 != type2 =>
          s"Type mismatch: $name1 in LEFT has type $type1 and in RIGHT has type $type2"
      }).mkString("\n")
    // A null stands for "no issue" and is filtered out right after.
    val schemaIssues: Seq[String] = Seq(
      if (!schemaOrderMatches) {
        val diffs = makeDiffList(aCols, bCols, spark)
        s"Schema column names/order don't match up! Identified differences are: \n$diffs\n"
      } else null
      ,
      if (dataTypesMismatch.nonEmpty) dataTypesMismatch else null
    ).filterNot(_ == null)

    if (schemaIssues.nonEmpty) {
      val issuesStr = schemaIssues.mkString("," + System.lineSeparator())
      Some(Seq(
        "-------------------- SCHEMA REPORT ------------------------",
        issuesStr
      ).mkString(System.lineSeparator()))
    } else {
      None
    }
  }

  /**
   * Return a nicely formatted table report of how two tables compare for an apples to apples comparison,
   * i.e. the schema is expected to be the same in both tables being compared.
   *
   * Top-level Map Type columns are compared as strings of their sorted entries;
   * maps nested inside structs are not supported.
   *
   * @param left_raw The "expected" dataframe
   * @param right_raw The dataframe that needs to be compared to the "expected" table
   * @param joinCols The columns to join on
   * @param diffFileWriteLocation Specify a file to write the column differences to
   * @param testName When running inside a test suite, setting this allows you to determine which test the results belong to
   * @return A compare report with details on how the two tables compare
   *
   */
  def compare(
               left_raw: DataFrame,
               right_raw: DataFrame,
               joinCols: Seq[String],
               diffFileWriteLocation: Option[String] = None,
               testName: Option[String] = None): CompareReport = {

    def containsMap(schema: DataType): Boolean = {
      schema match {
        case _: MapType => true
        case s: StructType => s.fields.exists(f => containsMap(f.dataType))
        case _ => false
      }
    }

    def hasMap(df: Dataset[_]): Boolean = {
      containsMap(df.schema)
    }

    def castMapTypeColumnsToString(df: DataFrame): DataFrame = {
      df
        .schema
        .filter(_.dataType.isInstanceOf[MapType])
        .foldLeft(df) { case (acc, col) =>
          // Sorting the entries makes two maps with the same entries in a different order produce
          // the same string. This reads the column from the original df, not acc.
          acc.withColumn(col.name,
            array_sort(map_entries(df(col.name))).cast("String")
          )
        }
    }

    // cast any map type columns to string if they exist
    val left = castMapTypeColumnsToString(left_raw)
    val right = castMapTypeColumnsToString(right_raw)

    val spark = left.sparkSession
    import spark.implicits._

    require(joinCols.nonEmpty, "joinCols can't be empty as they are needed to identify unique columns")
    require( !joinCols.contains(null), "null cannot be an explicit unique column to use")
    // Top-level maps are already cast to strings here, so this rejects only maps nested inside
    // structs.
    require(!hasMap(left), "Map elements are not supported in dataset comparisons, and LEFT has a map")
    require(!hasMap(right), "Map elements are not supported in dataset comparisons, and RIGHT has a map")

    val startTime = System.currentTimeMillis()
    val finalReport = new StringBuilder(100)
    finalReport.append("---- Table Difference Report ---\n\n")

    val schemaIssues = schemaReport(left.schema, right.schema, spark)

    if (schemaIssues.nonEmpty) {
      finalReport.append("--- Issues found in Schema ---\n")
      schemaIssues.foreach(i => finalReport.append(i + "\n"))
    } else {
      finalReport.append(" === NO ISSUES FOUND WITH SCHEMA ===\n\n")
    }

    val commonColumns: Array[String] = if (schemaIssues.isEmpty) {
      left.columns
    } else {
      /*
      With schema issues, the data comparison is only done on those columns that have
      the same name (ignoring case) and the same data type in both tables.
      */
      val rightColsAndTypes: Map[String, DataType] = right.schema.map(f => (f.name.toLowerCase, f.dataType)).toMap
      left
        .schema
        .collect {
          case field if rightColsAndTypes.get(field.name.toLowerCase).contains(field.dataType) => field.name
        }.toArray
    }

    // Every join column must survive the schema filtering, or rows cannot be matched. The early
    // report then flags both schema issues and differences.
    if(joinCols.diff(commonColumns).nonEmpty) {
      finalReport.append(
        "FATAL ERROR: We're unable to proceed beyond the schema issues and \nthere aren't enough columns to uniquely identify records\n"
      )
      // Elapsed time in seconds. For example, 2500 ms gives 2.5.
      return CompareReport(true, true, Option(finalReport.toString()), testName, (System.currentTimeMillis() - startTime) / 1000.0)
    }

    val dataset = left
      .select(commonColumns.head, commonColumns.tail:_*)
      .withColumn("joinKey", concat_ws(";;", joinCols.map(c => col(c)):_*))
      .as("a")
      .joinWith(
        right
          .select(commonColumns.head, commonColumns.tail:_*)
          .withColumn("joinKey", concat_ws(";;", joinCols.map(c => col(c)):_*))
          .as("b"),
        // Joined column by column, null-safe: the joinKey text alone can't tell (1, null, 2) from
        // (1, 2, null), nor values that hold the ";;" separator.
        joinCols.map(c => col(s"a.$c") <=> col(s"b.$c")).reduce(_ && _), "outer")
      .where(
        $"_1.joinKey".isNull
          .or($"_2.joinKey".isNull)
          .or($"_1" =!= $"_2"))

    val differences: Dataset[Difference] = dataset.flatMap {
      // The join key is the last column because withColumn appends it after commonColumns. A null
      // row or null key on the LEFT side means the outer join found no LEFT match, so the RIGHT
      // row's key is reported.
      case (r1, r2) if r1 == null || r1.get(r1.length - 1) == null => Seq(Difference(key(r2), "LEFT_MISSING", null, null))
      case (r1, r2) if r2 == null || r2.get(r2.length - 1) == null => Seq(Difference(key(r1), "RIGHT_MISSING", null, null))
      case (r1, r2) =>
        val results = new collection.mutable.ArrayBuffer[Difference]()
        // Stop before the appended joinKey column so it is never reported as a differing column.
        // Index ind lines up with commonColumns(ind) because both sides were selected in
        // commonColumns order.
        val rlength = r1.length - 1
        var ind = 0
        while (ind < rlength) {
          val (r1Val, r2Val) = (r1(ind), r2(ind))
          if (r1Val != r2Val) results += Difference(
            key(r1),
            commonColumns(ind),
            if (r1Val == null) null else r1Val.toString,
            if (r2Val == null) null else r2Val.toString)
          ind += 1
        }
        results
    }

    // Cache, because differences is scanned several times below: the emptiness check, three
    // counts, the aggregation and the optional write.
    differences.cache()
    val hasDifferences = !differences.isEmpty
    if (hasDifferences) {
      finalReport.append("--- Data Elements Report ---\n")

      if(differences.where($"columnName" === "LEFT_MISSING").count() > 0) {
        val sample = differences.where($"columnName" === "LEFT_MISSING").select($"key").take(5)
        finalReport.append("Sample keys in RIGHT but not LEFT: " + sample.mkString(", ") + "\n")
      }

      if (differences.where($"columnName" === "RIGHT_MISSING").count() > 0) {
        val sample = differences.where($"columnName" === "RIGHT_MISSING").select($"key").take(5)
        finalReport.append("Sample keys in LEFT but not RIGHT: " + sample.mkString(", ") + "\n")
      }

      if(differences.where(!$"columnName".isin("LEFT_MISSING", "RIGHT_MISSING")).count() > 0) {
        val otherDiffs = differences.where(!$"columnName".isin("LEFT_MISSING", "RIGHT_MISSING"))
        // per column: count the differences and keep up to 5 sample (left, right) value pairs
        val seqOp = (u: AggDiff, d: Difference) => {
          val nd = u.data
          // At most 5 distinct (left, right) pairs are kept per column, while count still covers
          // every difference.
          val newSet = if (nd.size < 5) {
            nd + ((d.leftVal, d.rightVal))
          } else nd
          // The zero value has a null columnName, so the first Difference supplies it.
          AggDiff(if (u.columnName != null) u.columnName else d.columnName, u.count + 1, newSet)
        }
        // The union of two partial sets can exceed 5 pairs, so trim it again.
        val combOp = (u: AggDiff, v: AggDiff) => AggDiff(if (u.columnName != null) u.columnName else v.columnName, u.count + v.count, (u.data ++ v.data).take(5))
        val diffSamples = otherDiffs.rdd.keyBy(_.columnName).aggregateByKey(AggDiff(null, 0, Set[(String,String)]()))(seqOp, combOp).map(r => {
          SampleResult(
            r._1,
            r._2.count,
            r._2.data
              .map({ case (l, r) => "[L: " + (if (l != null) l else "null") + " R: " + (if (r != null) r else "null") + "]"})
              .mkString(", "))
        }).toDS().toDF()
        finalReport.append("\n" + MirageUtils.showString(diffSamples, truncate = 100) + "\n")
      }

      diffFileWriteLocation.foreach(locPath => {
        Sink(locPath).writeData(differences)
        finalReport.append(s"Wrote differences to location: " + FilenameUtils.separatorsToSystem(locPath) + "\n")
      })
    }
    else {
      finalReport.append("=== NO DATA ELEMENT DIFFERENCES DETECTED ===\n")
    }

    // Release the cache taken above. This runs on both the differences and the no-differences
    // paths.
    differences.unpersist()
    val runTime = (System.currentTimeMillis() - startTime) / 1000.0
    CompareReport(schemaIssues.nonEmpty, hasDifferences, Option(finalReport.toString()), testName, runTime)
  }

}
