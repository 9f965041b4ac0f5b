/*
 * Drives TestHubUtils through a table of product switches set in the shared BrowserStackConfig
 * capabilities, checking whether the test hub gets events at all and which of four event types
 * pass.
 */
package com.browserstack.testHub;

import static org.testng.Assert.assertEquals;

import com.browserstack.config.BrowserStackConfig;

import java.util.Map;

import org.testng.annotations.AfterMethod;
import org.testng.annotations.Test;

public class TestHubUtilsTest {
  private final Map<String, Object> caps = BrowserStackConfig.getInstance().getCapabilities();

  @AfterMethod
  public void clearConfig() {
    // The map belongs to the config singleton, so clearing it after each test keeps these switches
    // out of other tests.
    caps.clear();
  }

  @Test
  public void eventsGoToTestHubByTheProductsOn() {
    String[] events = {"TestRunFinished", "HookRunFinished", "LogCreated", "CBTSessionCreated"};
    // Reading one row: with only accessibility on, TestRunFinished and CBTSessionCreated are sent
    // while the hook and log events are dropped.
    Object[][] table = {
        // percy, accessibility, testObservability, any event, each event (+ sent, - dropped)
        {false, false, false, false, "----"},
        {true, false, false, true, "++--"},
        {false, true, false, true, "+--+"},
        {true, true, false, true, "+--+"},
        {false, false, true, true, "++++"},
        {true, false, true, true, "++++"},
        {false, true, true, true, "++++"},
    };
    for (Object[] row : table) {
      caps.put("percy", row[0]);
      caps.put("accessibility", row[1]);
      caps.put("testObservability", row[2]);
      String products = "percy=" + row[0] + " accessibility=" + row[1] + " observability=" + row[2];
      assertEquals(TestHubUtils.shouldProcessEventForTesthub(), row[3], products);
      for (int i = 0; i < events.length; i++) {
        assertEquals(TestHubUtils.shouldProcessEventForTesthub(events[i]), ((String) row[4]).charAt(i) == '+', products + " " + events[i]);
      }
    }
  }
}
