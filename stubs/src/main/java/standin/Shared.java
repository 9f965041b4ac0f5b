// Stands in for nothing itself: the small pieces both stand-ins (the BrowserStack CLI and BrowserStack's cloud
// services) share: JSON, JSON-lines records, tokens, browserstack.yml, and "previously failed first" ordering.
package standin;

import browserstack.shaded.jackson.databind.ObjectMapper;
import browserstack.shaded.org.yaml.snakeyaml.Yaml;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class Shared {
  public static final ObjectMapper JSON = new ObjectMapper();
  private static final Pattern SECRET = Pattern.compile("(?i).*(access_?key|jwt|token|password).*");

  private Shared() {}

  public static String json(Object value) {
    try {
      return JSON.writeValueAsString(value);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The parsed JSON value of the text, or null when it is not JSON. */
  public static Object parse(String text) {
    try {
      return text == null || text.isBlank() ? null : JSON.readValue(text, Object.class);
    } catch (IOException e) {
      return null;
    }
  }

  @SuppressWarnings("unchecked")
  public static Map<String, Object> map(Object value) {
    return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<>();
  }

  /** A copy fit for a record: secrets masked, huge strings (screenshots) replaced by their length. */
  public static Object forRecord(Object value) {
    if (value instanceof Map) {
      Map<String, Object> out = new LinkedHashMap<>();
      map(value).forEach((k, v) -> out.put(k, SECRET.matcher(k).matches() && v != null ? "[REDACTED]" : forRecord(v)));
      return out;
    }
    if (value instanceof List) {
      List<Object> out = new ArrayList<>();
      ((List<?>) value).forEach(v -> out.add(forRecord(v)));
      return out;
    }
    if (value instanceof String && ((String) value).length() > 1_000_000) {
      return "<" + ((String) value).length() + " chars>";
    }
    return value;
  }

  public static synchronized void appendLine(Path file, Object record) {
    try {
      if (file.getParent() != null) {
        Files.createDirectories(file.getParent());
      }
      Files.write(file, (json(record) + "\n").getBytes(StandardCharsets.UTF_8),
          StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    } catch (IOException e) {
      System.err.println("cannot append to " + file + ": " + e);
    }
  }

  /** The JSON objects of a JSON-lines file (none when it does not exist). */
  public static List<Map<String, Object>> readLines(Path file) {
    List<Map<String, Object>> out = new ArrayList<>();
    try {
      if (Files.isRegularFile(file)) {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
          Object o = parse(line);
          if (o instanceof Map) {
            out.add(map(o));
          }
        }
      }
    } catch (IOException e) {
      System.err.println("cannot read " + file + ": " + e);
    }
    return out;
  }

  public static Map<String, Object> yaml(Path file) {
    try (Reader r = Files.newBufferedReader(file)) {
      return map(new Yaml().load(r));
    } catch (Exception e) {
      return new LinkedHashMap<>();
    }
  }

  public static boolean on(Object value) {
    return value != null && "true".equalsIgnoreCase(value.toString());
  }

  public static String hash(String... parts) {
    try {
      byte[] d = MessageDigest.getInstance("SHA-256").digest(String.join("|", parts).getBytes(StandardCharsets.UTF_8));
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < 10; i++) {
        sb.append(String.format("%02x", d[i]));
      }
      return sb.toString();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** A signed JWT (HS256) carrying the claims. */
  public static String jwt(Map<String, Object> claims, String key) {
    Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
    String unsigned = b64.encodeToString(json(Map.of("alg", "HS256", "typ", "JWT")).getBytes(StandardCharsets.UTF_8))
        + "." + b64.encodeToString(json(claims).getBytes(StandardCharsets.UTF_8));
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      return unsigned + "." + b64.encodeToString(mac.doFinal(unsigned.getBytes(StandardCharsets.UTF_8)));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * The files (or classes) of the tests whose latest result among the events is failed: an event's result is its
   * field named like "result"/"status", its test "test name" or "name", its file every field named like file,
   * location or class.
   */
  public static Set<String> failedFiles(Collection<?> events) {
    Map<List<String>, Boolean> latest = new LinkedHashMap<>();
    for (Object event : events) {
      Map<String, String> fields = new LinkedHashMap<>();
      flatten(event, fields);
      fields.entrySet().stream().filter(e -> e.getKey().matches(".*(result|status)")).findFirst().ifPresent(result ->
          fields.forEach((k, v) -> {
            if (k.matches(".*(file.*|location|class.*)") && !v.isBlank()) {
              latest.put(Arrays.asList(v, fields.getOrDefault("testname", fields.get("name"))),
                  result.getValue().toLowerCase().startsWith("fail"));
            }
          }));
    }
    Set<String> failed = new LinkedHashSet<>();
    latest.forEach((test, isFailed) -> {
      if (isFailed) {
        failed.add(test.get(0));
      }
    });
    return failed;
  }

  private static void flatten(Object node, Map<String, String> out) {
    if (node instanceof Map) {
      map(node).forEach((k, v) -> {
        if (v instanceof Map || v instanceof List) {
          flatten(v, out);
        } else if (v != null) {
          out.putIfAbsent(k.toLowerCase().replaceAll("[^a-z]", ""), v.toString());
        }
      });
    } else if (node instanceof List) {
      ((List<?>) node).forEach(v -> flatten(v, out));
    }
  }

  /** The files in their given order, those that match a failed file first. */
  public static List<String> failedFirst(List<String> files, Collection<String> failed) {
    List<String> first = new ArrayList<>();
    List<String> rest = new ArrayList<>();
    for (String file : files) {
      (failed.stream().anyMatch(f -> sameFile(f, file)) ? first : rest).add(file);
    }
    first.addAll(rest);
    return first;
  }

  /** Same source file, whether written as a path (absolute or relative) or as a class name. */
  static boolean sameFile(String a, String b) {
    String x = normal(a);
    String y = normal(b);
    return !x.isEmpty() && !y.isEmpty() && (x.equals(y) || x.endsWith("/" + y) || y.endsWith("/" + x));
  }

  private static String normal(String f) {
    String s = f.trim().replace('\\', '/').replaceAll("\\.(java|class|kt|groovy)$", "");
    return s.contains("/") ? s : s.replace('.', '/');
  }
}
