/*
 * Static helpers shared across the SDK: reading settings from the environment or system
 * properties, thread and process identity, finding browserstack.yml, probing the classpath for
 * libraries, comparing version strings, finding a class's source file, and collecting framework,
 * host, CI and git details as JSON objects. Most helpers return null, 0, false or a given fallback
 * instead of throwing when input is missing or a lookup fails. The git details come from running
 * the git executable once per field through a private helper with a time limit.
 */
package com.browserstack.utils;

import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.monitoring.PerformanceTester;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class UtilityMethods {
  private static final Logger logger = BrowserstackLoggerFactory.getLogger(UtilityMethods.class);

  // environment variable, else system property, else null
  public static String getPropertyfromEnvOrSystem(String key) {
    String value = System.getenv(key);
    return value != null ? value : System.getProperty(key);
  }

  public static String getPropertyFromEnvOrSystemOrDefault(String key, String defaultValue) {
    // Only null falls back to the default; an empty variable is returned unchanged.
    String value = getPropertyfromEnvOrSystem(key);
    return value != null ? value : defaultValue;
  }

  public static boolean isNullOrEmpty(String s) {
    return s == null || s.isEmpty();
  }

  /**
   * A null value counts as false.
   */
  public static boolean castNullToBoolean(Boolean b) {
    return b != null && b;
  }

  public static String getStackTraceAsString(Throwable t) {
    // Captures the full trace text, including the cause chain, so it can go into debug logs.
    StringWriter writer = new StringWriter();
    t.printStackTrace(new PrintWriter(writer));
    return writer.toString();
  }

  public static Integer getCurrentThreadId() {
    // The long thread id is narrowed to int by the cast.
    return (int) Thread.currentThread().getId();
  }

  public static Long getCurrentProcessId() {
    return ProcessHandle.current().pid();
  }

  // one name per process and thread (thread names are changed by the listeners)
  public static String getCurrentInstanceName() {
    // For example, process 4242 on thread 1 gives "4242-1".
    return getCurrentProcessId() + "-" + getCurrentThreadId();
  }

  public static Integer getRunningPlatformIndex() {
    try {
      // An unset value means platform 0, surrounding spaces are trimmed so " 2 " gives 2, and text
      // that is not an integer also gives 0.
      return Integer.parseInt(getPropertyFromEnvOrSystemOrDefault("BROWSERSTACK_PLATFORM_INDEX", "0").trim());
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  public static String getPlatformIndex() {
    return String.valueOf(getRunningPlatformIndex());
  }

  // -Dbrowserstack.config=, else BROWSERSTACK_CONFIG_FILE, else browserstack.yml|yaml in user.dir; null when none exists
  public static File getBrowserStackYmlFile(HashMap<String, String> cliProps) {
    String path = cliProps.get("browserstack.config");
    // The CLI property takes precedence over the environment variable or system property.
    if (path == null) {
      path = getPropertyfromEnvOrSystem("BROWSERSTACK_CONFIG_FILE");
    }
    // An explicit path that is not an existing file gives null, and the working directory is then
    // not searched.
    if (path != null) {
      File file = new File(path);
      return file.isFile() ? file : null;
    }
    // browserstack.yml is used when both files exist.
    for (String name : new String[] {"browserstack.yml", "browserstack.yaml"}) {
      File file = Paths.get(System.getProperty("user.dir"), name).toFile();
      if (file.isFile()) {
        return file;
      }
    }
    return null;
  }

  public static boolean getBrowserstackEnabled() {
    // The SDK counts as enabled exactly when a config file is found.
    return getBrowserStackYmlFile(BrowserStackConfig.getPropertiesFromCLI()) != null;
  }

  private static boolean classPresent(String className) {
    try {
      // Class.forName also initialises the class, and any Throwable, linkage errors included,
      // counts as absent.
      Class.forName(className);
      return true;
    } catch (Throwable t) {
      return false;
    }
  }

  public static boolean isPlaywright() {
    return classPresent("com.microsoft.playwright.Playwright");
  }

  public static boolean isSeleniumInstalled() {
    return classPresent("org.openqa.selenium.remote.RemoteWebDriver");
  }

  public static void makePath(String dir) {
    // mkdirs creates any missing parents; its boolean result is not checked.
    new File(dir).mkdirs();
  }

  // commits this process's PerformanceTester reports and, when merging, folds the saved reports back in
  public static void mergeReporterFiles(boolean merge) {
    PerformanceTester.commit();
    // The commit happens whether or not merge is set.
    if (merge) {
      PerformanceTester.finish();
    }
  }

  // true when version < than (numeric parts compared); false when either is not a version
  public static boolean isComparableVersionSmall(String version, String than) {
    // The version must start with a digit, so "v1.2" gives false; the second argument is not
    // checked this way.
    if (version == null || than == null || !version.matches("\\d+(\\.\\d+)*.*")) {
      return false;
    }
    // Splitting on runs of non-digits drops suffixes: "1.2-beta" gives the parts 1 and 2.
    String[] a = version.split("[^0-9]+");
    String[] b = than.split("[^0-9]+");
    for (int i = 0; i < Math.max(a.length, b.length); i++) {
      // Missing or empty parts count as 0, so "2" and "2.0" are equal and give false, while
      // "1.9.2" against "1.10" stops at 9 < 10 and gives true.
      int x = i < a.length && !a[i].isEmpty() ? Integer.parseInt(a[i]) : 0;
      int y = i < b.length && !b[i].isEmpty() ? Integer.parseInt(b[i]) : 0;
      if (x != y) {
        return x < y;
      }
    }
    return false;
  }

  // the source file of a class under rootDir, else rootDir itself
  public static String findFileMatcher(String rootDir, String classPathWithSeparators) {
    // Anything after $ is dropped so that inner classes map to their outer file:
    // "com/acme/Shop$Line" gives the suffix "/com/acme/Shop." on Unix.
    String suffix = File.separator + classPathWithSeparators.split("\\$")[0] + ".";
    try (Stream<Path> files = Files.walk(Paths.get(rootDir))) {
      // The first .java, .kt or .groovy path that contains the suffix, in walk order, wins.
      return files.map(Path::toString)
          .filter(p -> p.contains(suffix) && p.matches(".*\\.(java|kt|groovy)$"))
          .findFirst().orElse(rootDir);
    } catch (Exception e) {
      logger.debug("findFileMatcher: {}", getStackTraceAsString(e));
      return rootDir;
    }
  }

  public static Object getFrameworkName(String framework) {
    // Matches "testng" in any case; every other name, null included, passes through unchanged.
    return "testng".equalsIgnoreCase(framework) ? "TestNG" : framework;
  }

  // the framework's version: from its jar on the classpath, else TestNG's own for testng
  public static Object getFrameworkVersion(String framework, String classpath) {
    if (framework != null && classpath != null) {
      // A case-insensitive search for "<framework>-<version>.jar" after a path separator, so
      // ".../lib/testng-7.8.0.jar" gives "7.8.0"; the version must start with a digit and cannot
      // cross a path or class-path separator.
      Matcher m = Pattern.compile("(?i)[/\\\\]" + Pattern.quote(framework) + "-(\\d[^/\\\\" + File.pathSeparator + "]*)\\.jar")
          .matcher(classpath);
      if (m.find()) {
        return m.group(1);
      }
    }
    // Any other framework without a matching jar gets null.
    return "testng".equalsIgnoreCase(framework) ? BrowserStackConfig.getInstance().getTestNGVersion() : null;
  }

  @SuppressWarnings("unchecked")
  public static JSONObject getTestFrameworkDetails(BrowserStackConfig config) {
    JSONObject details = new JSONObject();
    String framework = config.getFramework();
    details.put("name", getFrameworkName(framework));
    // The version comes from the config's per-framework map, not from getFrameworkVersion.
    details.put("version", config.getFrameworkVersionMap().get(framework));
    return details;
  }

  // the configured build name, else the project directory's name
  public static Object getStaticBuildName(BrowserStackConfig config) {
    // orElse computes the directory name even when a build name is set, but uses it only when
    // getBuildName returns null.
    return Optional.ofNullable(config.getBuildName())
        .orElse(String.valueOf(Paths.get(System.getProperty("user.dir")).getFileName()));
  }

  @SuppressWarnings("unchecked")
  public static Object getHostInfo() {
    JSONObject host = new JSONObject();
    try {
      // When the local host lookup throws, the HOSTNAME variable is used instead, and it may be
      // null.
      host.put("hostname", InetAddress.getLocalHost().getHostName());
    } catch (Exception e) {
      host.put("hostname", getPropertyfromEnvOrSystem("HOSTNAME"));
    }
    // platform and type both hold os.name.
    host.put("platform", System.getProperty("os.name"));
    host.put("type", System.getProperty("os.name"));
    host.put("version", System.getProperty("os.version"));
    host.put("arch", System.getProperty("os.arch"));
    return host;
  }

  // the CI the run is on ({} when none)
  @SuppressWarnings("unchecked")
  public static Object getCiInfo() {
    JSONObject ci = new JSONObject();
    // Rows are tried in order and the first one whose marker variable is set wins; its other three
    // values may be null when those variables are unset.
    String[][] known = {
      // name, marker variable, build url, job name, build number
      {"Jenkins", "JENKINS_URL", "BUILD_URL", "JOB_NAME", "BUILD_NUMBER"},
      {"GitHub Actions", "GITHUB_ACTIONS", "GITHUB_SERVER_URL", "GITHUB_WORKFLOW", "GITHUB_RUN_ID"},
      {"GitLab CI", "GITLAB_CI", "CI_JOB_URL", "CI_JOB_NAME", "CI_PIPELINE_ID"},
      {"CircleCI", "CIRCLECI", "CIRCLE_BUILD_URL", "CIRCLE_JOB", "CIRCLE_BUILD_NUM"},
      {"Travis CI", "TRAVIS", "TRAVIS_BUILD_WEB_URL", "TRAVIS_JOB_NAME", "TRAVIS_BUILD_NUMBER"},
    };
    for (String[] c : known) {
      if (System.getenv(c[1]) != null) {
        ci.put("name", c[0]);
        ci.put("build_url", System.getenv(c[2]));
        ci.put("job_name", System.getenv(c[3]));
        ci.put("build_number", System.getenv(c[4]));
        break;
      }
    }
    return ci;
  }

  // the git commit of the working directory ({} when not in a repository)
  @SuppressWarnings("unchecked")
  public static Object getGitInfo() {
    JSONObject git = new JSONObject();
    // When there is no HEAD commit or no git at all, the object stays empty and the other five
    // calls are skipped.
    String sha = git("rev-parse", "HEAD");
    if (sha != null) {
      git.put("sha", sha);
      // Each field is a separate git run and may be null on its own.
      git.put("branch", git("rev-parse", "--abbrev-ref", "HEAD"));
      git.put("commit_message", git("log", "-1", "--pretty=%s"));
      git.put("author", git("log", "-1", "--pretty=%an"));
      git.put("repo_url", git("config", "--get", "remote.origin.url"));
      git.put("root", git("rev-parse", "--show-toplevel"));
    }
    return git;
  }

  private static String git(String... args) {
    try {
      String[] command = new String[args.length + 1];
      command[0] = "git";
      System.arraycopy(args, 0, command, 1, args.length);
      // Error output is discarded, so only stdout has to be read.
      Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
      // Closing stdin means git can never wait for input.
      process.getOutputStream().close();
      String out;
      // Output is read fully before the wait, so a full pipe cannot block git; the 10 second limit
      // then applies only to its exit.
      try (InputStream in = process.getInputStream()) {
        out = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
      }
      // A timeout, a nonzero exit or empty output all give null.
      return process.waitFor(10, TimeUnit.SECONDS) && process.exitValue() == 0 && !out.isEmpty() ? out : null;
    } catch (Exception e) {
      logger.debug("git: {}", getStackTraceAsString(e));
      // A missing git executable throws here, so it also gives null.
      return null;
    }
  }
}
