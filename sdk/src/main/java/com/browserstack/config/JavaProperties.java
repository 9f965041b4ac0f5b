/*
 * Returns the running JVM's class path from the java.class.path system property.
 */
package com.browserstack.config;

public class JavaProperties {
  public static String getClassPath() {
    return System.getProperty("java.class.path");
  }
}
