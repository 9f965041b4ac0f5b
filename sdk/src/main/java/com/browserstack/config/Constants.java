/*
 * Service endpoints, supported-framework lists and limits, all fixed when the class first
 * initializes. Each endpoint reads its environment or system setting only then, so later changes
 * to that setting are not seen.
 */
package com.browserstack.config;

import com.browserstack.utils.UtilityMethods;

import java.util.Optional;

public class Constants {
  // BrowserStack services; each setting (environment variable or system property) of the same name overrides the host
  public static final String HUB_URL = setting("BROWSERSTACK_HUB_URL", "https://hub.browserstack.com/wd/hub");
  public static final String API_URL = setting("BROWSERSTACK_API_URL", "https://api.browserstack.com");
  public static final String COLLECTOR_URL = setting("BROWSERSTACK_COLLECTOR_URL", "https://collector-observability.browserstack.com");
  public static final String EDS_URL = setting("BROWSERSTACK_EDS_URL", "https://eds.browserstack.com");
  public static final String ACCESSIBILITY_URL = setting("BROWSERSTACK_ACCESSIBILITY_URL", "https://accessibility.browserstack.com");
  public static final String PERCY_SERVER_ADDRESS = setting("PERCY_SERVER_ADDRESS", "http://localhost:5338");

  public static final String[] CLI_SUPPORTED_FRAMEWORKS = {"testng"};
  public static final String[] FRAMEWORKS_WITH_THREAD = {"testng"};
  /**
   * Version from the jar manifest, or "1.0.0" when there is none, e.g. when running from class
   * directories.
   */
  public static final String JAVAAGENT_VERSION =
      Optional.ofNullable(Constants.class.getPackage().getImplementationVersion()).orElse("1.0.0");
  public static final int MAX_NUMBER_OF_ADDITIONAL_INSTRUMENTATION_EVENTS = 5;

  private static String setting(String name, String defaultUrl) {
    String url = UtilityMethods.getPropertyfromEnvOrSystem(name);
    url = url == null || url.isEmpty() ? defaultUrl : url;
    // An empty setting counts as unset; a value ending in "/" loses that one slash, so callers can
    // append "/path" without getting a double slash.
    return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
  }
}
