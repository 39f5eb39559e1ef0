/*
 * Builds a Spark DataFrame of synthetic rows from a table description. Table.toDF turns each
 * configured field into a generator through Table.createGenerator and optionally wraps it with a
 * null rate. The generated columns go after the columns of an optional source file. Multi-column,
 * mapping and unique generators widen the row, so toDF first computes an expanded schema and then
 * fills one row per source row or per range value. It then joins mapping lookup views, restores
 * suffixed column names, evaluates self-reference expressions and applies the configured
 * transforms and drops. The companion object also maps Spark types to default generators and
 * resolves "memory:" table names.
 */
package com.brimelix.mirage.config

import java.time.{LocalDate, LocalDateTime, ZoneOffset}
import java.time.format.DateTimeFormatter

import org.apache.spark.sql.{DataFrame, Row, SparkSession}
import org.apache.spark.sql.functions.{col, expr}
import org.apache.spark.sql.types._
import com.brimelix.mirage.generators._
import com.brimelix.mirage.utils.MirageUtils
import org.apache.commons.lang.StringUtils
import com.brimelix.utils.SparkUtils.ds2DatasetFunctions

import scala.collection.mutable.ArrayBuffer

/**
 * One table definition. toDF always reads rows with rows.get, so rows must stay defined even when
 * the default of 100 is overridden. If both source and elements are given, the source columns come
 * first.
 */
case class Table(name: Option[String],
                 location: Option[String],
                 sink: Option[Sink],
                 rows: Option[Int] = Some(100),
                 elements: Option[Seq[Field]],
                 transforms: Option[Seq[Transform]],
                 drops: Option[Seq[String]],
                 source: Option[String],
                 sanitize: Option[Seq[Sanitizer]]) {
  /**
   * Example: "memory:users" gives true. A missing location gives false.
   */
  def isMemoryTable: Boolean = location.fold(false)(_.startsWith("memory:"))

  def toDF()(implicit spark: SparkSession): DataFrame = {
    require(source.nonEmpty || elements.nonEmpty,
      "either source or elements tag must be specified to create a dataset")

    // create the generators for every column first
    val genData: Seq[(String, Generator[_], String)] = if (elements.isEmpty) Nil else elements.get.map(e => {
      // The third element is a Spark DDL type string that DataType.fromDDL parses further down.
      val (subFieldName, baseGen, dataType) = Table.createGenerator(e, rows)
      // handle nulls in this column
      val generator = {
        // A missing or zero nulls rate keeps the base generator, and exactly 1 swaps it for a
        // NullGenerator. Only other values reach the range check, so a rate of 1.5 or -0.1 fails
        // there.
        if (e.nulls.isEmpty || e.nulls.get == 0) baseGen
        else if (e.nulls.get == 1) new NullGenerator
        else {
          val nullRate = e.nulls.get
          require(nullRate >= 0 && nullRate <= 1, "nulls rate must be in the range [0, 1]")
          // nulls 0.2 gives the base generator weight 0.8 and NullGenerator weight 0.2. The base
          // generator is listed first, so checks that read probabilityGenerators.head see it, and
          // a multi-column one keeps its sub-columns.
          new GroupGenerator((baseGen, 1 - nullRate), (new NullGenerator, nullRate))
        }
      }

      // adjust the separate sub-field name
      val adjName = generator match {
        // A mapping field with a blank name is keyed by its generator's first column name, so
        // lookups by schema field name still find it.
        case m: MappingBase if StringUtils.isBlank(subFieldName) => m.colNames.head
        case _ => subFieldName
      }

      (adjName, generator, dataType)
    })

    // Built with toMap, so if two fields share a name only the last generator is kept.
    val generators: Map[String, Generator[_]] = genData.map(i => (i._1, i._2)).toMap
    // A field named like a source column replaces that column.
    val srcDf: Option[DataFrame] = source.map(s => MirageUtils.loadTableFile(s, "SOURCE")(spark).drop(generators.keys.toSeq: _*))
    // Without a source this is empty, and the schema is only the element fields.
    val srcFields = srcDf.fold(Array.empty[StructField])(_.schema.fields)

    // in case when both source and fields are specified, the source fields
    // are going to be first, and then all other fields added to the right.
    val elementsSchema = if (genData.nonEmpty) genData.map(p => StructField(p._1, DataType.fromDDL(p._3))) else Nil
    val schema = StructType(srcFields ++ elementsSchema)

    val srcDfCols = srcDf.fold(Array.empty[String])(_.columns)
    // Null marks a column copied from the source row. Otherwise a configured generator is used,
    // then a type-based default. The result stays index-aligned with schema, which the zip below
    // and the row builder both depend on.
    val finalGenerators = schema.map(f => {
      if (srcDfCols.contains(f.name)) null
      else generators.getOrElse(f.name, Table.defaultGenerator(f.dataType))
    })

    // names of the columns filled by a NullGenerator; multi-column fields sharing
    // one of these names get a temporary suffix, which is removed further below
    val nullGenerators = generators.zipWithIndex.collect {
      // Only plain NullGenerators are collected. A GroupGenerator built from a fractional nulls
      // rate is not included.
      case (elem, _) if elem._2.isInstanceOf[NullGenerator] => elem._1
    }.toSet

    val schemaWithGenerators = schema zip finalGenerators

    // The shape of the rows actually built, wider than schema. A multi-column generator adds one
    // field per sub-column, a mapping generator also adds a LongType key column, and a group whose
    // first member is multi-column is widened the same way. The field order must match the order
    // in which the row builder appends values.
    val expandedSchema: StructType = {
      val start = new ArrayBuffer[StructField](schema.size)

      // adds all the columns of a multi-column schema
      def updateForMultiColumnSchema(m: MultiColumnSchema): Unit = {
        // deal with disambiguity with column names: fields colliding with a
        // null generator's column are appended a suffix __dg_multi (dg=datagen)
        val newCols = m.schema.map(p => {
          val name = p.name
          val dtype = p.dataType
          val finalName = {
            // Example: if plain field "city" uses a null generator and a multi generator also
            // yields "city", the latter is held as "city__dg_multi" until the rename after the
            // mapping joins.
            if (nullGenerators.contains(name)) name + "__dg_multi"
            else name
          }
          StructField(finalName, dtype)
        })
        start ++= newCols
      }

      schemaWithGenerators.foreach(p => {
        val structField = p._1
        val generator = p._2
        generator match {
          case multi: MultiColumnGenerator => updateForMultiColumnSchema(multi)
          // The row builder fills these sub-columns with nulls and puts the generated key into the
          // extra LongType column.
          case m: MappingBase =>
            updateForMultiColumnSchema(m)
            // add a fake key to do a pseudo cross join
            // it's just a meaningless name to avoid collision
            // NOTE: this column will be dropped in the end
            start += StructField(m.fakeJoinKey, LongType)

          // some extra work needs to be done for group generator
          // to check if the underlying generator is of MultiColumn type
          case g: GroupGenerator =>
            // Only the first member is inspected. For configured groups, createGenerator rejects
            // members of differing shapes.
            val actualGen = g.probabilityGenerators.head._1
            actualGen match {
              case gen: MultiColumnGenerator => updateForMultiColumnSchema(gen)
              case _ => start += structField
            }
          case _ => start += structField
        }
      })
      val fields = start.toArray
      StructType(fields)
    }

    val data: DataFrame = {
      // rows only sets the count when there is no source. With a source, there is one output row
      // per source row.
      val rowCount = rows.get
      // Ids are computed only when some generator needs them. Otherwise every source row is paired
      // with id 0.
      val usesId = finalGenerators.exists(_.isInstanceOf[NeedsId])
      // Without a source, spark.range yields 0 to rowCount-1. Each value is wrapped in a
      // one-column Row that is not copied into the output, and the value doubles as the id.
      val base = srcDf
        .map(df => {
          if (!usesId)
            df.rdd.map(item => (item, 0L))
          else
            df.rdd.zipWithIndex() // attach an id at the end, and it'll get incorporated in the final rdd
        })
        .getOrElse(spark.range(rowCount).rdd.map(d => (Row(d), d.longValue)))
      val hasSource = srcDf.nonEmpty

      // Generators are captured in this closure and run on the executors, one call per row. Source
      // values come first, then each generator's contribution in schema order, exactly as in
      // expandedSchema.
      spark.createDataFrame(base.map({
        case (currCols, id) =>
          val items = new ArrayBuffer[Any](expandedSchema.size)
          if (hasSource) {
            items ++= currCols.toSeq
          }
          finalGenerators.foreach(g => {
            g match {
              case null => ()
              // Placeholder, overwritten by the generator's expression after all other columns
              // exist.
              case _: SelfReferenceGenerator => items += null

              // reserve the space here, the actual values are set later on
              case m: MappingGenerator =>
                items ++= m.colNames.map(h => null)
                // This value fills the fake join key and is later matched against the lookup
                // view's index column.
                items += m.generate

              case m: MultiColumnGenerator => items ++= m.generate

              // check if underlying generator is of MultiColumn type
              case g: GroupGenerator =>
                // The first member decides the shape, matching the choice made for expandedSchema.
                g.probabilityGenerators.head._1 match {
                  // A null from the NullGenerator of a nulls rate fills every sub-column.
                  case m: MultiColumnGenerator => items ++= Option(g.generate.asInstanceOf[Seq[Any]]).getOrElse(m.fieldNames.map(_ => null))
                  case _ => items += g.generate
                }
              // Example: with min 1000, the row with id 2 gets 1002. Ids are range values without
              // a source and zipWithIndex positions with one.
              case g: IdGenerator => items += (id + g.min)
              case g: UniqueGenerator =>
                items ++= g.colNames.map(h => null)
                // the generator only exists to reserve the space upto the id index
                items += id

              case g: DriversLicenseGenerator => {
                if (!g.itemsMapInit.isEmpty) {
                  // deal with field with col()
                  for (k <- g.itemsMapInit.keySet) {
                    // Example: "col(prov)" drops the four-character prefix and the closing
                    // parenthesis and reads column prov. That column must appear earlier in
                    // expandedSchema, because items only holds values appended so far, and its
                    // value must not be null.
                    if (g.itemsMapInit(k).startsWith("col(")) {
                      val len = g.itemsMapInit(k).length
                      val value = items(expandedSchema.names.indexOf(g.itemsMapInit(k).substring(4, len - 1)))
                      g.itemsMapFinal(k) = value.toString
                    } else g.itemsMapFinal(k) = g.itemsMapInit(k)
                  }
                  items += g.generate
                } else {
                  items += g.generate
                }
              }
              // Any single-column generator contributes one value.
              case _ => items += g.generate
            }
          })
          Row.fromSeq(items)
      }), expandedSchema)
    }

    // compute the mapped values for every MappingGenerator
    val mappedData = schemaWithGenerators.foldLeft(data)((curr, tuple) => {
      tuple._2 match {
        // Each mapping field costs one inner join on the fake key against mmg_index. Rows whose
        // key has no match in the lookup view are therefore removed. The lookup columns are
        // prefixed mmg_ so they cannot clash with generated names.
        case m: MappingBase =>
          // The view named by the generator must already be registered in this Spark session.
          val lookupTableDf = spark.table(m.viewName)
          val mView = ds2DatasetFunctions(lookupTableDf).withColumnsRenamed(lookupTableDf.columns.map(c => c -> s"mmg_$c"))
          ds2DatasetFunctions(curr.join(mView, col(m.fakeJoinKey) === mView("mmg_index")))
            .withColumns(m.colNames.map(field => field -> col(s"mmg_$field")))
            .drop(mView.columns: _*)
            .drop(m.fakeJoinKey)
        case _ => curr
      }
    })

    // Example: "city__dg_multi" has 14 characters, and removing the 10-character suffix yields
    // "city". That value replaces the null generator's "city" column.
    val disambiguatedColumns = mappedData.columns.filter(_.endsWith("__dg_multi"))
    val renames = disambiguatedColumns.map(c => (c.substring(0, c.length - 10), col(c)))
    val fixedMulticolumnRenames = {
      if (renames.nonEmpty) {
        // The suffixed copies are dropped once their values sit under the plain names.
        mappedData.withColumns(renames.toSeq).drop(disambiguatedColumns: _*)
      }
      else mappedData
    }

    // Self-reference expressions run after mapping and renaming, so they may read any generated,
    // mapped or source column.
    val selfRefVals = schema.map(_.name).zip(finalGenerators).collect {
      case (name, gen: SelfReferenceGenerator) if gen.transform != null => (name, expr(gen.transform))
    }
    val afterSelfRefs = if (selfRefVals.isEmpty) fixedMulticolumnRenames
    else fixedMulticolumnRenames.withColumns(selfRefVals)

    // now do the transformations (if any)
    import Table.TableDataFrameOps
    // Transforms run before drops, so a transform may use a column that is then dropped.
    afterSelfRefs.doTransforms(transforms).doDrops(drops)
  }

}

object Table {

  implicit class TableDataFrameOps(df: DataFrame) {
    /**
     * Example: name "total" with transform "price * qty" adds or sets column total from that Spark
     * SQL expression. A missing or empty list returns df unchanged.
     */
    def doTransforms(transforms: Option[Seq[Transform]]): DataFrame = {
      val transformExpressions = transforms.map(te => te.map(f => (f.name, f.transform))).getOrElse(Nil)
      if (transformExpressions.isEmpty) df
      else {
        // map the transform to a column expression
        val asCols = transformExpressions.map(p => (p._1, expr(p._2)))
        df.withColumns(asCols)
      }
    }

    /**
     * A missing drops list returns df unchanged. Names not present in df are ignored by Spark's
     * drop.
     */
    def doDrops(drops: Option[Seq[String]]): DataFrame = {
      drops.fold(df)(d => df.drop(d: _*))
    }
  }

  /**
   * returns the table name of a path with the prefix 'memory:'
   */
  def tableNameFromMemory(s: String): String = {
    // Example: "memory:users" gives "users". Any string without the prefix fails the require.
    require(s.startsWith("memory:"), "memory based tables must have the prefix 'memory:'")
    s.substring(7)
  }

  /**
   * Reads the stripped name as a table or temporary view of this session.
   */
  def loadMemoryTableDF(tableName: String)(implicit spark: SparkSession): DataFrame = spark.table(tableNameFromMemory(tableName))

  /**
   * Supplies a generator for schema columns that have none configured. Types not listed, such as
   * arrays, maps and structs, fall back to a DoubleGenerator.
   */
  private def defaultGenerator(t: DataType): Generator[_] = {
    t match {
      case ByteType => new ByteGenerator
      case ShortType => new ShortGenerator
      case IntegerType => new IntGenerator
      case LongType => new LongGenerator
      case FloatType => new FloatGenerator
      case DoubleType => new DoubleGenerator
      case details: DecimalType =>
        new DecimalGenerator(precision = details.precision, scale = details.scale)
      case x: CharType => new StringGenerator(x.length)
      case x: VarcharType => new StringGenerator(x.length)
      case StringType => new StringGenerator
      case BooleanType => new BooleanGenerator

      case TimestampType => new TimestampGenerator
      case DateType => new DateGenerator
      case BinaryType => new BinaryGenerator
      case _ => new DoubleGenerator
    }
  }

  /**
   * Dispatches on the lower-cased generator name and returns the field name, the generator and the
   * DDL type string of its output. Nested kinds call it recursively on their inner fields. Only
   * the unique case passes rows down, because it needs rows as its default length.
   */
  def createGenerator(e: Field, rows: Option[Int] = None)(implicit spark: SparkSession): (String, Generator[_], String) = {
    val en = e.name
    e.generator.toLowerCase match {
      // Cases are tried in order, so a string field with a regex becomes a RegexGenerator.
      case "string" if e.regex.nonEmpty => (en, new RegexGenerator(e.regex.get), "string")
      case "string" => (en, if (e.length.nonEmpty) new StringGenerator(e.length.get) else new StringGenerator(), "string")
      // Bounds default to the full range of the type. Configured min and max are truncated to
      // integral types, so 3.9 becomes 3.
      case "long" | "bigint" => (en, new LongGenerator(min = e.min.map(_.toLong).getOrElse(Long.MinValue), max = e.max.map(_.toLong).getOrElse(Long.MaxValue)), "long")
      case "int" => (en, new IntGenerator(min = e.min.map(_.toInt).getOrElse[Int](Integer.MIN_VALUE), max = e.max.map(_.toInt).getOrElse[Int](Int.MaxValue)), "int")
      case "byte" | "tinyint" =>
        (en, new ByteGenerator(min = e.min.map(_.toByte).getOrElse(Byte.MinValue), max = e.max.map(_.toByte).getOrElse(Byte.MaxValue)), "byte")
      case "short" | "smallint" => (en, new ShortGenerator(min = e.min.map(_.toShort).getOrElse(Short.MinValue), max = e.max.map(_.toShort).getOrElse(Short.MaxValue)), "short")
      case "float" => (en, new FloatGenerator(
        min = e.min.map(_.toFloat).getOrElse[Float](Float.MinValue),
        max = e.max.map(_.toFloat).getOrElse[Float](Float.MaxValue)
      ), "float")
      // With these defaults, max - min is exactly Double.MaxValue rather than overflowing to
      // infinity.
      case "double" => (en, new DoubleGenerator(min = e.min.getOrElse[Double](Double.MinValue / 2), max = e.max.getOrElse[Double](Double.MaxValue / 2)), "double")
      case "binary" => (en, new BinaryGenerator(length = e.length.getOrElse(50)), "binary")
      case "ip" => (en, new IP4Generator, "string")
      case "ip6" => (en, new IP6Generator, "string")

      case "driverslicense" => {
        if (e.items.isEmpty)
          (en, new DriversLicenseGenerator, "string")
        else if (e.items.get.matches(".+=col\\(.+")) {
          // Items such as "province=col(prov)" hold column references that toDF resolves per row.
          // Every key must be one of DriversLicenseGenerator.fields. Item strings without "=col("
          // go straight to the constructor.
          val driverGen = new DriversLicenseGenerator
          val itemsMap = DriversLicenseGenerator.getItemsMap(e.items.get)
          driverGen.itemsMapInit = itemsMap
          require(itemsMap.keySet subsetOf DriversLicenseGenerator.fields)
          (en, driverGen, "string")
        } else
          (en, new DriversLicenseGenerator(e.items.get), "string")
      }
      case "debitcard" => {
        require(e.items.nonEmpty, "items/valid bank names must be specified when debit card generator is specified," +
          " as it's used to determine the format")
        // Lists split on commas with optional following spaces, so "A, B" gives A and B.
        val banks = e.items.get.split(",\\s*")
        (en, new DebitCardGenerator(banks), "string")
      }
      case "creditcard" => {
        require(e.items.nonEmpty, "items/valid credit card brand names must be specified when credit card generator is specified," +
          " as it's used to determine the format")
        val brands = e.items.get.split(",\\s*")
        (en, new CreditCardGenerator(brands), "string")
      }
      case "firstname" =>
        // Only items of exactly "M" or "F" after trimming pick a sex. Anything else, or no items,
        // passes null.
        val sex = e.items.map(_.trim).map {
          case "M" => "male"
          case "F" => "female"
          case _ => null
        }.orNull
        (en, new FirstNameGenerator(maleFemaleAll = sex), "string")
      case "multiname" => if (e.length.nonEmpty)
        (en, new MultiNameGenerator(numOfNames = e.length.get), "string")
      else
        (en, new MultiNameGenerator(), "string")

      case "lastname" => (en, new LastNameGenerator, "string")
      case "country" => (en, new CountryGenerator, "string")
      case "decimal" =>
        // The value range defaults to 0 to 1000000, while the column type comes from items.
        // Example: items "10,2" gives decimal(10,2), and no items gives decimal(38,18).
        val gen = new DecimalGenerator(min = BigDecimal.valueOf(e.min.getOrElse(0.0)), max = BigDecimal.valueOf(e.max.getOrElse(1000000.0)))

        val Array(prec, scale) = {
          if (e.items.nonEmpty) {
            // A non-integer part throws NumberFormatException before the length check is reached.
            val ans = e.items.get.split(",\\s*").map(_.toInt)
            require(ans.length == 2, "when items parameter is used with decimal, it must be" +
              " specifying precision and scale, e.g. 38,18")
            ans
          }
          else
            Array(38, 18)
        }
        (en, gen, s"decimal($prec,$scale)")
      case "date" =>
        val startDate = e.start.getOrElse("1970-01-01")
        // Dates are parsed as ISO yyyy-MM-dd. Without an end, the range ends today on the system
        // clock.
        val endDate = e.end.getOrElse(LocalDate.now.toString)
        val dg = new DateGenerator(
          start = LocalDate.parse(startDate),
          end = LocalDate.parse(endDate))
        (en, dg, "date")
      case "timestamp" =>
        val fmt = DateTimeFormatter.ISO_DATE_TIME
        val startTime =
          // A configured min is read as epoch seconds in UTC and takes precedence over start.
          // Example: 86400 gives 1970-01-02T00:00. start is parsed as an ISO date-time.
          e.min.map(m => {
            LocalDateTime.ofEpochSecond(m.toLong, 0, ZoneOffset.UTC)
          }).orElse(
            e.start.map(s => {
              LocalDateTime.parse(s, fmt)
            })
          ).getOrElse(LocalDateTime.ofEpochSecond(0, 0, ZoneOffset.UTC))

        val endTime =
          // Same precedence for the end. The fallback is the current local date-time.
          e.max.map(m => {
            LocalDateTime.ofEpochSecond(m.toLong, 0, ZoneOffset.UTC)
          }).orElse(
            e.end.map(s => {
              LocalDateTime.parse(s, fmt)
            })
          ).getOrElse(LocalDateTime.now)

        (en, new TimestampGenerator(start = startTime, end = endTime), "timestamp")

      // a generator that always generates null, but can be parameterized on results type
      case "null" | "nil" =>
        require(e.resultType.nonEmpty, s"A result type must be presented for this to work, on field $en")
        (en, new NullGenerator(), e.resultType.get)

      case "mapping" =>
        require(e.path.nonEmpty, "location cannot be unspecified for a mapping generator")
        require(e.transform.isEmpty || e.transforms.isEmpty,
          "transform and transforms cannot both be specified when using a mapping generator")
        // With neither transforms nor transform, the single operation is the field name itself.
        val ops = e.transforms.getOrElse(List(e.transform.getOrElse(en)))
        // Column names come from items, else from the field name when there is one operation and
        // the name is not blank, else None.
        val names =
          if (e.items.nonEmpty) Some(e.items.get.split(",\\s*").toSeq)
          else if (ops.length == 1 && StringUtils.isNotBlank(en)) Some(List(en))
          else None

        val mapGen = new MappingGenerator(e.path.get, names, ops)
        (en, mapGen, e.resultType.get)

      case "unique" =>
        require(e.generators.nonEmpty, "generators must be specified for a unique generator")
        require(!e.generators.get.map(_.generator.toLowerCase).contains("self"), "self generator is not supported within unique generator")

        // TODO: disallow nested "multi", "unique" and "group" generators
        val gens = e.generators.get.map(createGenerator(_, rows)).map(p => MultiColumnGenerator.MergeItem(p._1, p._2, p._3))
        (en, new UniqueGenerator(gens, e.length.getOrElse(rows.get)), e.resultType.get)

      case "multi" =>
        require(e.generators.nonEmpty, "the generators field cannot be empty for multi generator")
        val gens = e.generators.get
        val resolved: Seq[MultiColumnGenerator.MergeItem] = gens.map(createGenerator(_)).map(p => MultiColumnGenerator.MergeItem(p._1, p._2, p._3))
        // The check covers both direct nesting and a group whose first member is multi-column.
        // toDF's schema expansion only unpacks one level.
        for (mi <- resolved) {
          mi.generator match {
            case _: MultiColumnGenerator => throw new RuntimeException("We don't allow nested multicolumn generators for now")
            case x: GroupGenerator =>
              if (x.probabilityGenerators != null && x.probabilityGenerators.length >= 1)
                if (x.probabilityGenerators(0)._1.isInstanceOf[MultiColumnGenerator])
                  throw new RuntimeException("We don't allow nested multicolumn generators for now")
            case _ => ()
          }
        }
        // The declared "string" type is not what the columns get: toDF takes their names and types
        // from the merged generator's own schema.
        val multiGenerator = MultiColumnGenerator.merge(resolved: _*)
        (en, multiGenerator, "string")

      case "self" =>
        require(e.transform.nonEmpty, s"we need a way to extract the value for $en, so provide a transform parameter")
        (en, new SelfReferenceGenerator(e.transform.get), e.resultType.get)

      case "phone" => (en, new PhoneGenerator, "string")
      case "postal" =>
        if (e.items.isEmpty)
          (en, new PostalCodeGenerator, "string")
        else
          (en, new PostalCodeGenerator(e.items.get), "string")
      case "email" if e.items.nonEmpty => {
        // The first pattern lets either part be empty. The second block only runs when both parts
        // hold letters, e.g. "gmail.ca".
        require(e.items.exists(_.matches("^[a-zA-Z]*\\.[a-zA-Z]*$")), "items field should follow \"xxx.xxx\" pattern.")
        if (e.items.get.matches("^[a-zA-Z]+\\.[a-zA-Z]+$")) {
          require(e.items.get.split("\\.").length == 2, "there should be two parts after split by dot," +
            "domain and location")
          val Array(dom, loc) = e.items.get.split("\\.")
          if (loc != "com")
            require(dom.nonEmpty, "if location is not specified to com then domain need to be specified.")
        }
        (en, new EmailGenerator(e.items.get), "string")
      }
      case "email" if e.items.isEmpty => (en, new EmailGenerator(), "string")
      case "zip" => (en, new ZipCodeGenerator, "string")
      case "sin" => (en, new SinGenerator, "string")
      case "boolean" => (en, new BooleanGenerator, "boolean")
      case "latitude" => (en, new LatitudeGenerator, "double")
      case "longitude" => (en, new LongitudeGenerator, "double")
      case "percent" =>
        require(e.items.nonEmpty, "Must provide a scale value using items, e.g. items:\"scale:2\" ")
        // The pattern must match the whole string with one digit, so "scale:2" passes and
        // "scale:12" fails.
        require(e.items.exists(_.matches("scale:\\d")), "items field should start with \"scale:\",and followed by a number")
        val Array(_, scaleValue) = e.items.get.split(":")
        (en, new PercentGenerator(min = e.min.getOrElse(0.0), max = e.max.getOrElse(100.0), scale = scaleValue.toInt), "string")

      case "epoch" =>
        (en, new EpochGenerator, "int")

      case "select" =>
        // With both transform and path, the values come from that lookup, and max (default 1000)
        // is passed as an int.
        if (!e.transform.isEmpty && !e.path.isEmpty) {
          require(e.path.nonEmpty, "location cannot be unspecified for a mapping values generator")
          require(e.transform.nonEmpty, "Transform must be specified when using a mapping values generator")
          (en, SelectGenerator(e.path.get, e.transform.get, e.max.getOrElse(1000.0).toInt), e.resultType.get)
        }
        else {
          // This branch is reached only when path or transform is missing, so items must be set
          // here.
          require(e.items.nonEmpty || (e.path.nonEmpty && e.transform.nonEmpty),
            "Must provide either a comma separated list of items, " +
              "or a path+transform for a select")

          val itemList = e.items.get.split(",\\s*")
          (en, new SelectGenerator(itemList), "string")
        }
      // min defaults to 0 and is truncated to a long starting id.
      case "id" =>
        (en, new IdGenerator(e.min.getOrElse(0.0).toLong), "long")
      case "uuid" => (en, new UuidGenerator, "string")
      case "group" =>
        require(e.generators.nonEmpty, "the generators field cannot be empty for group generator")
        require(e.items.nonEmpty, "items must be specified as a CSV string indicating probabilities")
        val gens = e.generators.get
        val resolved = gens.map(createGenerator(_)).map(p => MultiColumnGenerator.MergeItem(p._1, p._2, p._3))
        // Each member is reduced to a shape signature, and distinct removes duplicates. Example:
        // an int member and a long member give two entries, so the group is rejected. A shared
        // multi-column shape yields the type "string".
        val matchingInnerSchemas = resolved.map(p => {
          p.generator match {
            case m: MultiColumnGenerator => ("multicolumn", m.fieldNames, m.dataTypes, "string")
            case _ => ("general", e.name, p.dataType, p.dataType)
          }
        }).distinct

        if (matchingInnerSchemas.length > 1) {
          throw new RuntimeException(s"Group Generator $en doesn't have matching schema for inner " +
            s"generators - $matchingInnerSchemas")
        }

        // zip pairs probabilities with generators by position, and extras on the longer side are
        // dropped.
        val probs = e.items.get.split(",\\s*").map(_.toDouble)
        (en, new GroupGenerator(resolved.map(_.generator).zip(probs): _*), matchingInnerSchemas.head._4)

      case "currency" =>
        (en, new CurrencyGenerator(min = e.min.getOrElse(0.0), max = e.max.getOrElse(1000000.0)), "double")
      case "array" =>
        require(e.generators.nonEmpty,
          "a single generator must be provided in the generators param when creating array generators")
        require(e.generators.get.length == 1,
          "Only 1 generator can be provided for array type, as they must all be the same")

        require(e.length.nonEmpty,
          "A length parameter must be specified when using array, to indicate how many elements each has")

        // The inner type string, e.g. "int", makes the column type "array<int>".
        val internal = createGenerator(e.generators.get.head)._2

        val internalDataType = createGenerator(e.generators.get.head)._3

        (en, new ArrayGenerator(internal, e.length.get), s"array<${internalDataType}>")
      case "struct" =>
        // Every member must declare resultType. The column type is the SQL form of the struct
        // generator's own schema, and no generators give an empty struct.
        val genInfos: Seq[GenInfo] = {
          e.generators.fold(Nil: Seq[GenInfo])(fields => {
            fields.map(f => {
              require(f.resultType.nonEmpty, s"result type must be provided for struct field ${f.name}")
              val g = createGenerator(f)
              GenInfo(f.name, g._2, g._3)
            })
          })
        }
        val structGenerator = new StructGenerator(genInfos)
        (en, structGenerator, structGenerator.schema.sql)
      // Typed as an array like the array case, with one inner generator and a required element
      // count.
      case "set" =>
        require(e.generators.nonEmpty,
          "a single generator must be provided in the generators param when creating set generators")
        require(e.generators.get.length == 1,
          "Only 1 generator can be provided for set type, as they must all be the same")

        require(e.length.nonEmpty,
          "A length parameter must be specified when using set, to indicate how many elements each has")
        val internal = createGenerator(e.generators.get.head)._2

        val internalDataType = createGenerator(e.generators.get.head)._3
        (en, new SetGenerator(internal, e.length.get), s"array<${internalDataType}>")
      case "map" => {
        // Members must declare resultType, but the column type is always map<string,string>.
        val genInfos: Seq[GenInfo] = {
          e.generators.fold(Nil: Seq[GenInfo])(fields => {
            fields.map(f => {
              require(f.resultType.nonEmpty, s"result type must be provided for map field ${f.name}")
              val g = createGenerator(f)
              GenInfo(f.name, g._2, g._3)
            })
          })
        }

        (en, new MapGenerator(genInfos), "map<string,string>")
      }
      case "address" =>
        if (e.items.nonEmpty) {
          // items must be only letters and whitespace, e.g. "New Brunswick".
          require(e.items.exists(_.matches("[A-Za-z\\s]+")), "must provide a valid province'")
          (en, new AddressGenerator(e.items.get), "string")
        }
        else
          (en, new AddressGenerator, "string")
      case "ebcdic" =>
        require(e.generators.nonEmpty, "a single generator must be provided in the generators param when creating ebcdic encoded")
        require(e.generators.get.length == 1, "only one generator can be provided in the generators param when creating ebcdic encoded")
        require(e.items.nonEmpty, "a single encoder for generate ebcdic data is required")
        val inputElement = e.generators.get.head

        // Generators producing nulls, several columns, nested or lookup values, booleans,
        // percents, ids from selections or groups are refused as EBCDIC input.
        val bannedGens = Seq("null", "mapping", "multi", "unique", "self", "boolean", "percent",
          "select", "group", "array", "struct", "set", "map")
        require(inputElement.generator.nonEmpty && !bannedGens.contains(inputElement.generator.toLowerCase),
          s"a valid generator must be provided inside the generators' field when creating ebcdic encoded.")
        val gen = createGenerator(inputElement)._2
        (en, new EbcdicGenerator(gen, e.items.get), "array<Byte>")

      // Unknown names fail while the generators are being built, before any data is generated.
      case s: String => throw new RuntimeException(s"Unrecognized generator type: " + s)

    }
  }
}
