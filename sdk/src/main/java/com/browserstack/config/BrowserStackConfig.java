/*
 * Lazily built singleton holding the run's settings. The constructor finds browserstack.yml using
 * the browserstack.* system properties and loads its top-level map into capabilities. Non-empty
 * username and access key settings then override the file. Getters read that map, turning missing
 * keys into defaults and reading flags from a value's string form. Some values are set at runtime
 * instead: the TestOps flag, Percy fields, TestNG XML and the integer-keyed exception details.
 * Framework detection falls back to probing the classpath for TestNG, and several session-type
 * checks build on it.
 */
package com.browserstack.config;

import browserstack.shaded.org.slf4j.Logger;
import browserstack.shaded.org.yaml.snakeyaml.Yaml;

import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.percy.PercyCaptureMode;
import com.browserstack.utils.UtilityMethods;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

// The run's settings: browserstack.yml (with the BROWSERSTACK_USERNAME / BROWSERSTACK_ACCESS_KEY overrides).
public class BrowserStackConfig {
  private static final Logger logger = BrowserstackLoggerFactory.getLogger(BrowserStackConfig.class);
  /**
   * Created on the first getInstance call, which is synchronized, so all threads share one
   * instance.
   */
  private static BrowserStackConfig instance;

  private final Map<String, Object> capabilities = new HashMap<>();
  /**
   * ConcurrentHashMap, so callers can read and update it from several threads without locking.
   */
  private final Map<Integer, HashMap<String, String>> exceptionDetails = new ConcurrentHashMap<>();
  /**
   * Generated once, so it stays the same for the whole run because the config is a singleton.
   */
  private final String sdkRunId = UUID.randomUUID().toString();
  /**
   * Boxed so that null means unset; isTestOpsSession then falls back to the yml's
   * testObservability.
   */
  private Boolean testOpsSession;
  private boolean percyAutoEnabled;
  private String percyBuildId;
  private String testNGXml;

  @SuppressWarnings("unchecked")
  private BrowserStackConfig() {
    // A missing file or unreadable YAML leaves capabilities empty; the error is only logged and
    // construction still completes.
    try {
      File yml = UtilityMethods.getBrowserStackYmlFile(getPropertiesFromCLI());
      if (yml != null) {
        try (Reader reader = new FileReader(yml)) {
          Object loaded = new Yaml().load(reader);
          // Only a top-level mapping is loaded; a YAML list or scalar document is ignored.
          if (loaded instanceof Map) {
            capabilities.putAll((Map<String, Object>) loaded);
          }
        }
      }
    } catch (Exception e) {
      logger.error("Unable to read browserstack.yml: {}", UtilityMethods.getStackTraceAsString(e));
    }
    // Runs after the file load, so non-empty settings win over the yml, while empty or missing
    // ones keep the file's value.
    override("userName", "BROWSERSTACK_USERNAME");
    override("accessKey", "BROWSERSTACK_ACCESS_KEY");
  }

  public static synchronized BrowserStackConfig getInstance() {
    if (instance == null) {
      instance = new BrowserStackConfig();
    }
    return instance;
  }

  // the browserstack.* system properties, e.g. -Dbrowserstack.config=<path>
  public static HashMap<String, String> getPropertiesFromCLI() {
    HashMap<String, String> properties = new HashMap<>();
    // Only string keys with the prefix are copied; stringPropertyNames skips non-string entries.
    for (String name : System.getProperties().stringPropertyNames()) {
      if (name.startsWith("browserstack.")) {
        properties.put(name, System.getProperty(name));
      }
    }
    return properties;
  }

  private void override(String key, String setting) {
    String value = UtilityMethods.getPropertyfromEnvOrSystem(setting);
    if (value != null && !value.isEmpty()) {
      capabilities.put(key, value);
    }
  }

  /**
   * Any YAML type becomes its string form, e.g. 123 gives "123"; a missing key gives null.
   */
  private String string(String key) {
    Object value = capabilities.get(key);
    return value == null ? null : String.valueOf(value);
  }

  /**
   * A missing key gives the default; otherwise only a case-insensitive "true" yields true, so
   * "yes" or 1 read as false.
   */
  private boolean flag(String key, boolean defaultValue) {
    Object value = capabilities.get(key);
    return value == null ? defaultValue : Boolean.parseBoolean(String.valueOf(value));
  }

  /**
   * Reads the manifest's Implementation-Version of the class's package; null if the class cannot
   * be loaded or the manifest has none.
   */
  private static String implementationVersion(String className) {
    try {
      return Class.forName(className).getPackage().getImplementationVersion();
    } catch (Throwable t) {
      return null;
    }
  }

  public Map<String, Object> getCapabilities() {
    return capabilities;
  }

  public String getUserName() {
    return string("userName");
  }

  public Object getProjectName() {
    return capabilities.get("projectName");
  }

  public Object getBuildName() {
    return capabilities.get("buildName");
  }

  public String getBuildIdentifier() {
    return string("buildIdentifier");
  }

  public Object getArchetypeSource() {
    return capabilities.get("source");
  }

  public String getSDKRunId() {
    return sdkRunId;
  }

  // the yml's framework, else testng when TestNG is on the classpath
  public String getFramework() {
    // An explicit yml value is lowercased, e.g. TestNG becomes testng; without one, the result is
    // null unless TestNG can be loaded.
    String framework = string("framework");
    if (framework != null) {
      return framework.toLowerCase();
    }
    try {
      Class.forName("org.testng.TestNG");
      return "testng";
    } catch (Throwable t) {
      return null;
    }
  }

  public boolean enableTestNGListeners() {
    String framework = getFramework();
    // Uses contains, so values such as cucumber-testng also enable the listeners; a null framework
    // gives false.
    return framework != null && framework.contains("testng");
  }

  public String getSeleniumVersion() {
    // Catching Throwable also covers NoClassDefFoundError when Selenium is not on the classpath,
    // giving null.
    try {
      return new org.openqa.selenium.BuildInfo().getReleaseLabel();
    } catch (Throwable t) {
      return null;
    }
  }

  public String getTestNGVersion() {
    try {
      // As with Selenium, TestNG being absent gives null rather than an error.
      return org.testng.internal.Version.getVersionString();
    } catch (Throwable t) {
      return null;
    }
  }

  public String getAppiumVersion() {
    return implementationVersion("io.appium.java_client.AppiumDriver");
  }

  public Map<String, Object> getFrameworkVersionMap() {
    Map<String, Object> versions = new HashMap<>();
    versions.put("testng", getTestNGVersion());
    return versions;
  }

  public boolean isBStackAutomationEnabled() {
    // Defaults to true, so only an explicit false turns automation off.
    return flag("browserstackAutomation", true);
  }

  public boolean shouldPatch() {
    return isBStackAutomationEnabled();
  }

  public boolean shouldSkipSessionStatus() {
    return flag("skipSessionStatus", false);
  }

  public boolean isTurboScaleSession() {
    return flag("turboScale", false);
  }

  public boolean isTestOpsSession() {
    // A runtime setTestOpsSession call takes precedence over the yml value.
    return testOpsSession != null ? testOpsSession : flag("testObservability", false);
  }

  public void setTestOpsSession(boolean testOpsSession) {
    this.testOpsSession = testOpsSession;
  }

  public Object isBrowserstackRerun() {
    // An unset setting, or any value other than a case-insensitive "true", gives false.
    return Boolean.parseBoolean(UtilityMethods.getPropertyfromEnvOrSystem("BROWSERSTACK_RERUN"));
  }

  public Map<String, ?> getAppOptions() {
    Object app = capabilities.get("app");
    // Wraps just the app entry; null when no app is configured.
    return app == null ? null : Collections.singletonMap("app", app);
  }

  public boolean isAccessibilityEnabled() {
    return flag("accessibility", false);
  }

  public boolean isAppAccessibilityEnabled() {
    return isAccessibilityEnabled() && capabilities.get("app") != null;
  }

  public boolean isEspressoAppA11ySession() {
    return isAppAccessibilityEnabled() && "espresso".equals(getFramework());
  }

  public Object getAccessibilityValueForProductMap() {
    return isAccessibilityEnabled();
  }

  @SuppressWarnings("unchecked")
  public Map<String, Object> getAccessibilityConfiguration() {
    Object options = capabilities.get("accessibilityOptions");
    // Returns the yml's own map, so changes through it alter capabilities; a missing or non-map
    // value gives a new empty map each call.
    return options instanceof Map ? (Map<String, Object>) options : new HashMap<>();
  }

  // include/exclude tags given in accessibilityOptions
  public Map<String, Object> getAccessibilityTags() {
    // Copies before retainAll so the configuration itself is not trimmed; tags absent from the yml
    // are simply missing from the result.
    Map<String, Object> tags = new HashMap<>(getAccessibilityConfiguration());
    tags.keySet().retainAll(Arrays.asList("includeTagsInTestingScope", "excludeTagsInTestingScope"));
    return tags;
  }

  public Boolean getPercy() {
    return flag("percy", false);
  }

  public PercyCaptureMode getPercyCaptureMode() {
    // A missing or unrecognized mode becomes AUTO through fromString.
    return PercyCaptureMode.fromString(string("percyCaptureMode"));
  }

  public void setPercyAutoEnabled(boolean percyAutoEnabled) {
    this.percyAutoEnabled = percyAutoEnabled;
  }

  public void setPercyBuildId(String percyBuildId) {
    this.percyBuildId = percyBuildId;
  }

  public void setTestNGXml(String testNGXml) {
    this.testNGXml = testNGXml;
  }

  public Map<Integer, HashMap<String, String>> getExceptionDetails() {
    return exceptionDetails;
  }

  public boolean isOBSSupportedTestNGCucumberSession() {
    return "cucumber-testng".equals(getFramework());
  }

  public boolean isTHJunitSession() {
    String framework = getFramework();
    // Matches any framework starting with junit, e.g. junit4 or junit5.
    return framework != null && framework.startsWith("junit");
  }

  public boolean isTHSupportedCucumberJunit4Session() {
    return "cucumber-junit4".equals(getFramework());
  }

  public boolean isTHSupportedCucumberJunit5Session() {
    return "cucumber-junit5".equals(getFramework());
  }
}
