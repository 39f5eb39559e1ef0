package com.brimelix.mirage.utils

import org.apache.hadoop.fs.Path
import org.apache.hadoop.io.IOUtils
import org.apache.spark.sql.SparkSession

object FileUtils {

  /**
   * Merges the part files that Spark wrote into folder into the single file target, with the
   * header line first, then deletes folder. Paths may be URIs such as file:/tmp/out.csv.
   */
  def mergeAndDelete(spark: SparkSession, folder: String, target: String, header: String): Unit = {
    val conf = spark.sparkContext.hadoopConfiguration
    val src = new Path(folder)
    val fs = src.getFileSystem(conf)
    val out = fs.create(new Path(target), true)
    try {
      out.write((header + "\n").getBytes("utf-8"))
      fs.listStatus(src).map(_.getPath).filter(_.getName.startsWith("part-")).sortBy(_.getName).foreach { part =>
        val in = fs.open(part)
        try IOUtils.copyBytes(in, out, conf, false) finally in.close()
      }
    } finally out.close()
    fs.delete(src, true)
  }
}
