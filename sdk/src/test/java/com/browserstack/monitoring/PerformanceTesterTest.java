/*
 * Checks that PerformanceTester keeps a running average per measure name, writes each duration to
 * log/key-metrics.json, and folds in another process's performance-report.csv on merge, deleting
 * that file.
 */
package com.browserstack.monitoring;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;

import com.browserstack.utils.UtilityMethods;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.testng.annotations.Test;

public class PerformanceTesterTest {
  /**
   * Truncates to two decimals; 20.3333 becomes 20.33.
   */
  private static double round(double value) {
    return Math.floor(value * 100.) / 100.;
  }

  @Test
  public void measuresAreRunningAveragesMergedWithOtherProcessesReports() throws Exception {
    Path keyMetrics = Paths.get(System.getProperty("user.dir"), "log", "key-metrics.json");
    Path report = Paths.get(System.getProperty("user.dir"), "performance-report.csv");
    Files.createDirectories(keyMetrics.getParent());
    Files.deleteIfExists(keyMetrics);
    PerformanceTester.mark("a:start");
    PerformanceTester.end("job", "a:start", "a:end", true, null, null);
    double first = PerformanceTester.getMeasures().get("job");
    PerformanceTester.mark("b:start");
    Thread.sleep(30);
    PerformanceTester.end("job", "b:start", "b:end", true, null, null);
    double average = PerformanceTester.getMeasures().get("job");
    // The second run slept 30 ms, so the average is at least (first + 30) / 2, and it must already
    // have at most two decimals.
    assertTrue(average >= round((first + 30) / 2) && average == round(average), first + " then " + average);
    String metrics = Files.readString(keyMetrics);
    assertTrue(metrics.contains("\"duration\" : " + first) && metrics.contains("\"duration\" : " + average), metrics);

    // another process's report, merged when the suite finishes
    Files.writeString(report, "other|10.0\nother|20.0\nother|31.0\njob|100.0\n");
    UtilityMethods.mergeReporterFiles(true);
    // Report lines are name|duration; other's three values give 61 / 3 = 20.333, kept as 20.33.
    assertEquals(PerformanceTester.getMeasures().get("other"), 20.33);
    // The report's 100.0 counts as a third job sample after the two local ones, then the local
    // average weighs in once more as a fourth.
    double merged = round((average * 2 + 100.0) / 3);
    assertEquals(PerformanceTester.getMeasures().get("job"), round((merged * 3 + average) / 4));
    assertFalse(Files.exists(report));
  }
}
