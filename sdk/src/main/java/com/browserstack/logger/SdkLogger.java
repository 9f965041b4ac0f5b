/*
 * SLF4J logger behind the SDK's logger factory. A logger named stdoutPrinter prints info and above
 * to standard output with a prefix. Every other name appends debug and above, with timestamp,
 * thread and logger name, to one file shared by all those loggers. The shared writer is opened
 * lazily on the first write under a static lock.
 */
package com.browserstack.logger;

import browserstack.shaded.org.slf4j.Marker;
import browserstack.shaded.org.slf4j.event.Level;
import browserstack.shaded.org.slf4j.helpers.LegacyAbstractLogger;
import browserstack.shaded.org.slf4j.helpers.MessageFormatter;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;

// The SDK's own logger: debug and up to log/sdk.log under user.dir, info and up to the console for "stdoutPrinter".
class SdkLogger extends LegacyAbstractLogger {
  private static final PrintStream console = System.out;
  /**
   * Resolved from user.dir once, at class load, so the file sits under the working directory of
   * that moment.
   */
  private static final Path logFile = Paths.get(System.getProperty("user.dir"), "log", "sdk.log");
  private static PrintWriter fileWriter;

  private final boolean toConsole;

  SdkLogger(String name) {
    this.name = name;
    this.toConsole = "stdoutPrinter".equals(name);
  }

  private boolean enabled(Level level) {
    // Compares SLF4J level numbers: trace is off for every logger, and debug is off only for the
    // console logger.
    return level.toInt() >= (toConsole ? Level.INFO : Level.DEBUG).toInt();
  }

  @Override public boolean isTraceEnabled() { return enabled(Level.TRACE); }
  @Override public boolean isDebugEnabled() { return enabled(Level.DEBUG); }
  @Override public boolean isInfoEnabled() { return enabled(Level.INFO); }
  @Override public boolean isWarnEnabled() { return enabled(Level.WARN); }
  @Override public boolean isErrorEnabled() { return enabled(Level.ERROR); }

  @Override
  protected String getFullyQualifiedCallerName() {
    return null;
  }

  @Override
  protected void handleNormalizedLoggingCall(Level level, Marker marker, String message, Object[] args, Throwable t) {
    String text = MessageFormatter.basicArrayFormat(message, args);
    if (toConsole) {
      // Console lines omit any attached throwable's stack trace.
      console.println("[browserstack] " + level + " " + text);
      return;
    }
    write("[" + Instant.now() + "][" + Thread.currentThread().getName() + "] " + level + " " + name + " - " + text, t);
  }

  /**
   * static synchronized, so lines from concurrent threads do not interleave and the writer is
   * created only once.
   */
  private static synchronized void write(String line, Throwable t) {
    try {
      if (fileWriter == null) {
        Files.createDirectories(logFile.getParent());
        // Opened in append mode, so an existing sdk.log is extended rather than truncated.
        fileWriter = new PrintWriter(new FileWriter(logFile.toFile(), true));
      }
      fileWriter.println(line);
      if (t != null) {
        t.printStackTrace(fileWriter);
      }
      fileWriter.flush();
    } catch (IOException e) {
      // Only directory creation or opening can throw here, leaving fileWriter null, so the next
      // call tries again; the current line is lost.
      console.println("[browserstack] cannot write " + logFile + ": " + e);
    }
  }
}
