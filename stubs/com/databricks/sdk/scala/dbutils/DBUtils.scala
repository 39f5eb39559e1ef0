// Plain stand-in for a cloud workspace's secret store, a service not rebuilt here. A secret is
// looked up on this machine, in the Java system property "secrets.<scope>.<key>"; a missing one
// throws, as the service does for an unknown secret.
package com.databricks.sdk.scala.dbutils

class SecretUtils {
  def get(scope: String, key: String): String =
    Option(System.getProperty(s"secrets.$scope.$key")).getOrElse(
      throw new IllegalArgumentException(s"Secret does not exist with scope: $scope and key: $key"))
}

class DBUtils {
  val secrets: SecretUtils = new SecretUtils
}

object DBUtils {
  def getDBUtils(): DBUtils = new DBUtils
}
