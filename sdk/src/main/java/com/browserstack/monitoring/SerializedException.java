/*
 * Captures a throwable's class name, message and stack trace as plain strings. They are exposed as
 * getters or as a map with name, message and trace keys.
 */
package com.browserstack.monitoring;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

// An error kept by PerformanceTester as one report line: name|message|trace.
public class SerializedException {
  private final String name;
  private final String message;
  private final String trace;

  public SerializedException(Throwable t) {
    // Carriage returns, newlines and pipes in the message become spaces, and a null message
    // becomes "null"; stack frames are joined with ", ".
    this(t.getClass().getName(), String.valueOf(t.getMessage()).replaceAll("[\\r\\n|]", " "),
        Arrays.stream(t.getStackTrace()).map(String::valueOf).collect(Collectors.joining(", ")));
  }

  public SerializedException(String name, String message, String trace) {
    this.name = name;
    this.message = message;
    this.trace = trace;
  }

  public Map<String, String> getMapped() {
    Map<String, String> mapped = new HashMap<>();
    mapped.put("name", name);
    mapped.put("message", message);
    mapped.put("trace", trace);
    return mapped;
  }

  public String getName() {
    return name;
  }

  public String getMessage() {
    return message;
  }

  public String getTrace() {
    return trace;
  }
}
