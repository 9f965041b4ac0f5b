/*
 * Checks accessibility decisions against the shared BrowserStackConfig: whether a test is scanned
 * given include and exclude tags in accessibilityOptions, whether the session counts as an
 * accessibility session, and whether an Android app driver qualifies. Capabilities are cleared
 * after each test because the config is a singleton.
 */
package com.browserstack.utils;

import static org.testng.Assert.assertEquals;

import com.browserstack.config.BrowserStackConfig;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.ImmutableCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.Test;

public class AccessibilityUtilityMethodsTest {
  private final BrowserStackConfig config = BrowserStackConfig.getInstance();

  @AfterMethod
  public void clearConfig() {
    config.getCapabilities().clear();
  }

  @Test
  public void testsAreScannedByTheTagsInScope() {
    // Tags may be one string or a list. In the fourth row, checkoutTotal with no tags is scanned
    // because the include list holds checkout. When a test has both an included and an excluded
    // tag, exclusion wins, as the last row shows.
    Object[][] table = {
        // include tags, exclude tags, test name, test tags, scanned
        {null, null, "checkout", Collections.emptyList(), true},
        {"smoke", null, "checkout", Arrays.asList("smoke"), true},
        {"smoke", null, "checkout", Collections.emptyList(), false},
        {Arrays.asList("smoke", "checkout"), null, "checkoutTotal", Collections.emptyList(), true},
        {null, "flaky", "checkout", Arrays.asList("flaky"), false},
        {null, "flaky", "checkout", Arrays.asList("smoke"), true},
        {"smoke", "flaky", "checkout", Arrays.asList("smoke", "flaky"), false},
    };
    for (Object[] row : table) {
      Map<String, Object> options = new HashMap<>();
      options.put("includeTagsInTestingScope", row[0]);
      options.put("excludeTagsInTestingScope", row[1]);
      config.getCapabilities().put("accessibilityOptions", options);
      HashMap<String, Object> scenario = new HashMap<>(Collections.singletonMap("scenarioName", row[2]));
      @SuppressWarnings("unchecked") List<String> tags = (List<String>) row[3];
      assertEquals(AccessibilityUtilityMethods.shouldScanTestForAccessibility(config, scenario, tags), row[4], Arrays.toString(row));
    }
    config.getCapabilities().remove("accessibilityOptions");
    assertEquals(AccessibilityUtilityMethods.isAccessibilityAutomationSession(config), false);
    config.getCapabilities().put("accessibility", true);
    assertEquals(AccessibilityUtilityMethods.isAccessibilityAutomationSession(config), true);
    // turboScale set to true turns the accessibility session off even though accessibility is
    // still true.
    config.getCapabilities().put("turboScale", true);
    assertEquals(AccessibilityUtilityMethods.isAccessibilityAutomationSession(config), false);
  }

  @Test
  public void appSessionsAreScannedOnAndroid11AndLater() {
    config.getCapabilities().put("accessibility", true);
    config.getCapabilities().put("app", "bs://app");
    for (String version : new String[] {"11.0", "10.0"}) {
      Capabilities caps = new ImmutableCapabilities("platformName", "android", "appium:platformVersion", version);
      // Overriding only getCapabilities lets the check read platform and version from fixed
      // capabilities.
      RemoteWebDriver driver = new RemoteWebDriver() {
        @Override
        public Capabilities getCapabilities() {
          return caps;
        }
      };
      // With app set, Android 11.0 gives true and 10.0 gives false.
      assertEquals(AccessibilitySeleniumUtilityMethods.isDriverCompatibleForAccessibility(driver, false), (Boolean) version.equals("11.0"), version);
    }
  }
}
