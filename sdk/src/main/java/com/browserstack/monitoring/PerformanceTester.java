/*
 * Times named SDK steps by pairing a start mark with an end mark, keeps a per-event running
 * average in memory, and appends each finished measurement as a JSON entry to a key-metrics file.
 * mark stores a millisecond timestamp. end or measure turns two marks into a KeyMetrics record,
 * appends it under an exclusive file lock, and consumes both marks. A cleanup event then makes
 * sendData read and delete that file and post its entries to a remote events endpoint. commit
 * writes averages and captured errors to pipe-separated files, which finish reads back into memory
 * and deletes. All state is static and shared by every thread.
 */
package com.browserstack.monitoring;

import browserstack.shaded.jackson.core.type.TypeReference;
import browserstack.shaded.jackson.databind.JsonNode;
import browserstack.shaded.jackson.databind.ObjectMapper;
import browserstack.shaded.jackson.databind.node.ObjectNode;
import browserstack.shaded.okhttp3.OkHttpClient;
import browserstack.shaded.okhttp3.Response;
import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.json.simple.parser.JSONParser;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.testOps.RequestUtils;
import com.browserstack.utils.CurrentTestMap;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.SdkCLI;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public class PerformanceTester {

  /**
   * Lines of the form event|average are appended here by commit and merged back and deleted by
   * finish; the path is relative to the working directory.
   */
  private static String performanceReportPath =
      Paths.get(System.getProperty("user.dir"), "performance-report.csv").toString();
  /**
   * The log directory is not created here, so it must already exist for appendKeyMetricsToFile to
   * write entries.
   */
  private static String keyMetricsPath =
      Paths.get(System.getProperty("user.dir"), "/log/key-metrics.json").toString();
  private static String errorReportPath =
      Paths.get(System.getProperty("user.dir"), "error-report.csv").toString();
  static Logger log = BrowserstackLoggerFactory.getLogger(PerformanceTester.class);
  /**
   * Concurrent because mark runs without a lock; marking the same name again overwrites the
   * earlier time.
   */
  private static Map<String, Double> markTimes = new ConcurrentHashMap<String, Double>();
  /**
   * Average duration per event in milliseconds, written by measure and by finish.
   */
  private static Map<String, Double> measures = new HashMap<String, Double>();
  /**
   * Number of samples folded into each event's average, which updateAverage needs to rebuild the
   * sum.
   */
  private static Map<String, Integer> sampleCounts = new HashMap<String, Integer>();
  private static List<SerializedException> errors = Collections.synchronizedList(new ArrayList<>());

  /**
   * Returns the new average but does not store it, so the caller must put it into measures.
   * Example for one event: 10 is returned unchanged with count 1; then 15 gives (10*1+15)/2 = 12.5
   * with count 2; then 20 gives (12.5*2+20)/3 = 15 with count 3.
   */
  private static double updateAverage(String event, Double measurement) {
    if(sampleCounts.containsKey(event) == false){
      sampleCounts.put(event, 1);
    }
    // if first measurement, do nothing
    if (measures.containsKey(event) == false) {
      return measurement;
    }
    // running average, rounded down to two decimals
    int newSize = sampleCounts.get(event) + 1;
    double sum = measures.get(event) * sampleCounts.get(event);
    double ret = (sum + measurement) / newSize;
    // Rounds down to two decimals, so 12.3456 becomes 12.34. The first sample returns before this
    // step and stays unrounded.
    ret = Math.floor( ret * 100. ) / 100.;
    sampleCounts.put(event, sampleCounts.getOrDefault(event, 0) + 1);
    return ret;
  }

  /**
   * nanoTime is monotonic but has no fixed origin, so these values only mean something as
   * differences taken within the same JVM.
   */
  public static void mark(String event) {
    // convert nanoseconds to milliseconds
    double time = (System.nanoTime() / 1000000.);
    markTimes.put(event, time);
  }

  /**
   * Records the end mark just before measuring. Any exception is logged at debug level so
   * instrumentation never breaks the caller.
   */
  public static void end(String event, String start, String end, boolean success, String failure, String hookType) {
    try {
      mark(end);
      measure(event, start, end, success, failure, hookType);
    } catch (Exception e) {
      log.debug("Exception in key metrics end marking {}", UtilityMethods.getStackTraceAsString(e));
    }
  }

  /**
   * Class-level synchronization serializes the average updates and file appends within this JVM.
   * If either mark is missing it returns with nothing changed and both marks kept.
   */
  public static synchronized void measure(String event, String start, String end, boolean success, String failure, String hookType) {
    long threadId = Thread.currentThread().getId();
    if (markTimes.containsKey(start) == false) {
      log.debug("performance measure: " + event + " start missing");
      return;
    }
    if (markTimes.containsKey(end) == false) {
      log.debug("performance measure: " + event + " end missing");
      return;
    }
    double measure = updateAverage(event, markTimes.get(end) - markTimes.get(start));
    measures.put(event, measure);
    String name;
    // Uses the current test's name when test data exists. Otherwise it takes the thread name
    // before "@", so "worker@3" gives "worker". Any other name becomes UnknownMethod, which is
    // sent as a null testName.
    if (CurrentTestMap.getCurrentTestDataFromThreadAndPlatform() != null) {
      name = CurrentTestMap.getTestForCurrentThread();
    } else {
      name = Thread.currentThread().getName();
      if (name != null && name.contains("@")) {
          name= name.split("@")[0];
      } else {
          name = "UnknownMethod";
      }
    }
    // worker is the thread id and startTime is the raw start mark; details and command are always
    // null here.
    KeyMetrics singleKeyMetrics = new KeyMetrics(measure, event, threadId, markTimes.get(start), success, failure, null, UtilityMethods.getRunningPlatformIndex(), null, Objects.equals(name, "UnknownMethod") ? null : name, hookType, SdkCLI.enabled);
    appendKeyMetricsToFile(singleKeyMetrics);
    // Removing both marks consumes the pair, so measuring again with the same names does nothing
    // until they are marked again.
    markTimes.remove(start);
    markTimes.remove(end);

    // This is a prefix match, so any event name that begins with the cleanup event's name also
    // flushes the file.
    if(event.startsWith(Events.SDK_CLEANUP.toString())) {
      sendData();
    }
  }

  public static void captureError(Throwable e) {
    errors.add(new SerializedException(e));
  }

  /**
   * The finally block deletes the file whether reading succeeds, fails or finds nothing. Each
   * entry is therefore handed out at most once, and contents that cannot be parsed are discarded.
   */
  private static List<JsonNode> getKeyMetrics() {
    ObjectMapper mapper = new ObjectMapper();

    File file = new File(keyMetricsPath);
    List<JsonNode> keyMetricsList = new ArrayList<>();
    try {
      if (file.exists()) {
        keyMetricsList = mapper.readValue(file, new TypeReference<List<JsonNode>>() {});
        return keyMetricsList;
      } else {
        log.debug("No file found at path {}", keyMetricsPath);
        return new ArrayList<>();
      }
    } catch (Exception e) {
        log.debug("Failed to read key metrics -", e);
        return keyMetricsList;
    } finally {
      try {
        file.delete();
      } catch (Exception e) {
        log.debug("Failed to delete key metrics file {}", keyMetricsPath);
      }
    }
  }

  /**
   * Returns the live map itself, so callers see later updates.
   */
  public static Map<String, Double> getMeasures() {
    return measures;
  }

  public static List<SerializedException> getErrors() {
    return errors;
  }

  public static List<Map<String, String>> getMappedErrors() {
    List<Map<String, String>> ret = new ArrayList<>();
    for (SerializedException error : errors) {
      ret.add(error.getMapped());
    }
    return ret;
  }

  /**
   * Does nothing when the file is missing or empty. Any failure, including a failed request, is
   * only logged and never retried.
   */
  public static void sendData() {
    try {
      List<JsonNode> keyMetrics = getKeyMetrics();
      if (keyMetrics.isEmpty()) {
        log.info("Empty Key Metrics");
        return;
      }
      ObjectMapper objectMapper = new ObjectMapper();

      ObjectNode jsonNode = objectMapper.createObjectNode();
      jsonNode.put("event_type", "sdk_events");
      ObjectNode event = jsonNode.putObject("data");

      // An environment or system property takes priority over the SDK run id.
      String uuid = UtilityMethods.getPropertyfromEnvOrSystem("BROWSERSTACK_TESTHUB_UUID");
      event.put("testhub_uuid", uuid != null ? uuid
                          : BrowserStackConfig.getInstance().getSDKRunId());

      // S counts milliseconds, so SSSSSS zero-pads them to six digits (45 ms gives 000045); Z
      // prints +0000 in UTC.
      SimpleDateFormat createdDayFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS Z");
      createdDayFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
      event.put("created_day", createdDayFormat.format(new Date()));

      event.put("event_name", "SDKFeaturePerformance");
      Map<String, Object> eventJson = new HashMap<>();
      eventJson.put("measures", keyMetrics);
      eventJson.put("sdkRunId", BrowserStackConfig.getInstance().getSDKRunId());
      // event_json is stored as a string of encoded JSON, not as a nested object.
      event.put("event_json", objectMapper.writeValueAsString(eventJson));

      event.put("user_data", BrowserStackConfig.getInstance().getUserName());
      event.put("host_info", UtilityMethods.getHostInfo().toString());

      JSONParser parser = new JSONParser();
      // The Jackson tree is reparsed into a json-simple object because that is the type passed to
      // the request helper.
      JSONObject jsonObject = (JSONObject) parser.parse(jsonNode.toString());
      OkHttpClient client = new OkHttpClient();
      HashMap<String, String> header = new HashMap<>();
      header.put("Content-Type", "application/json");
      Response response = RequestUtils.makeRequest(client, "POST", null, "https://eds.browserstack.com", "send_sdk_events", jsonObject, "null", header);
      if (response.isSuccessful()) {
        log.debug("Data sent successfully to {} with status {} {} {}", "https://eds.browserstack.com", response.code(), jsonObject, header);
      } else {
        log.debug("Data sent unsuccessfully to {} with status {} {} {}", "https://eds.browserstack.com", response.code(), jsonObject, header);
      }
    } catch (Exception e) {
      log.debug("Failed to send data with error:", e);
    }
  }

  /**
   * Reads the whole JSON array, adds one entry and rewrites the file. The exclusive channel lock
   * makes separate processes sharing the file take turns.
   */
  public static void appendKeyMetricsToFile(KeyMetrics newMeasure) {
    try{
      ObjectMapper mapper = new ObjectMapper();
      File file = new File(keyMetricsPath);
      if (file.exists() == false) {
        file.createNewFile();
      }
      try (RandomAccessFile raf = new RandomAccessFile(file, "rw");
           FileChannel channel = raf.getChannel();
           FileLock lock = channel.lock()) {

        // Read existing measures
        List<JsonNode> existingMeasures;
        // A file that was just created is empty, and parsing zero bytes as JSON would fail.
        if (file.length() > 0) {
          existingMeasures = mapper.readValue(file, new TypeReference<List<JsonNode>>() {});
        } else {
          existingMeasures = new ArrayList<>();
        }

        // Convert the new measure to JSON node and add to list
        JsonNode newMeasureNode = mapper.convertValue(newMeasure, new TypeReference<JsonNode>() {});
        existingMeasures.add(newMeasureNode);

        // Write back to file
        channel.truncate(0);
        channel.position(0);
        mapper.writerWithDefaultPrettyPrinter().writeValue(raf, existingMeasures);
      } catch (Exception e) {
        log.debug("Failed to append key metrics to file {}", keyMetricsPath);
      }
    } catch (Exception e) {
      log.debug("Error appending key metrics to file", e);
    }
  }

  /**
   * Both files are opened in append mode, so repeated commits add up. A measure becomes a line
   * like "evt|12.5" and an error becomes "name|message|trace".
   */
  public static void commit() {
    if (!measures.isEmpty()) {
      try (FileWriter out = new FileWriter(performanceReportPath, true);) {
        for (Map.Entry<String, Double> entry : measures.entrySet()) {
          String eventName = entry.getKey();
          Double duration = entry.getValue();
          out.append(eventName).append("|").append(duration.toString()).append("\n");
        }
      } catch (IOException e) {
        log.warn("Error pushing process performance data: " + e.toString());
      }
    }

    if (!errors.isEmpty()) {
      try (FileWriter out = new FileWriter(errorReportPath, true);) {
        for (SerializedException error : errors) {
          String name = error.getName();
          String message = error.getMessage();
          String trace = error.getTrace();
          out.append(name).append("|").append(message).append("|").append(trace).append("\n");
        }
      } catch (IOException e) {
        log.warn("Error pushing process error data: " + e.toString());
      }
    }
  }

  /**
   * Each stored line is folded into the in-memory average. For example, in-memory 10 with count 1
   * plus a file line of 20 gives 15. A bad line stops the read, but the file is still deleted.
   */
  public static void finish() {
    File f = new File(performanceReportPath);
    if (f.exists()) {
      try (BufferedReader br = new BufferedReader(new FileReader(f))) {
        String line;
        while ((line = br.readLine()) != null) {
          // A limit of 2 splits only at the first pipe, so the event name is everything before it.
          String[] row = line.split("\\|", 2);
          String event = row[0];
          double measure = Double.parseDouble(row[1]);
          measures.put(event, updateAverage(event, measure));
        }
      } catch (Exception e) {
        log.warn("Error combining performance report {}", e.toString());
      } finally {
        try {
          f.delete();
        } catch (Exception e) {
          log.warn("Error deleting measure file: {}", e.toString());
        }
      }
    }

    f = new File(errorReportPath);
    if (f.exists()) {
      try (BufferedReader br = new BufferedReader(new FileReader(f))) {
        String line;
        while ((line = br.readLine()) != null) {
          // A limit of 3 keeps any pipes after the second separator inside the trace.
          String[] row = line.split("\\|", 3);
          String name = row[0];
          String message = row[1];
          String trace = row[2];
          errors.add(new SerializedException(name, message, trace));
        }
      } catch (Exception e) {
        log.debug("Error combining error report {}", e.toString());
      } finally {
        try {
          f.delete();
        } catch (Exception e) {
          log.warn("Error deleting error file: {}", e.toString());
        }
      }
    }
  }
  /**
   * Its public fields become JSON properties through Jackson's convertValue in
   * appendKeyMetricsToFile. entryType is always "measure".
   */
  public static class KeyMetrics {
    public Double duration;
    public String eventName;
    public Double startTime;
    public boolean success;
    public Long worker;
    public String failure = null;
    public String details;
    public String entryType;
    public int platform;
    public String command;
    public String testName;
    public String hookType;
    public boolean cli;

    /**
     * Parameter order differs from field order: worker comes before startTime, and measure passes
     * its values in that order.
     */
    KeyMetrics(double duration, String eventName, Long worker, double startTime, boolean success, String failure, String details, int platform, String command, String testName, String hookType, boolean cli) {
      this.duration = duration;
      this.eventName = eventName;
      this.startTime = startTime;
      this.worker = worker;
      this.success = success;
      this.failure = failure;
      this.details = details;
      this.entryType = "measure";
      this.testName = testName;
      this.platform = platform;
      this.command = command;
      this.hookType = hookType;
      this.cli = cli;
    }
  }
}
