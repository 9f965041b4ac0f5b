/*
 * Runs TestOrderingServerHandler against a local HTTP server reached through
 * BROWSERSTACK_COLLECTOR_URL, which answers a test split whose result never gets ready. The test
 * checks the returned result URL, that the order then comes from the timeout URL, that the split
 * API is called once, and the exact sequence of requests.
 */
package com.browserstack.testOrchestration;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;

import browserstack.shaded.org.json.simple.JSONObject;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

public class TestOrderingServerHandlerTest {
  private static final String SPLIT = "testorchestration/api/v1/split-tests";
  private static final HttpServer collector;
  private static final List<String> asked = Collections.synchronizedList(new ArrayList<>());

  static {
    try {
      collector = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    // Set in the static block, before any test runs, so the handler sees the local port; binding
    // port 0 lets the system choose a free one.
    System.setProperty("BROWSERSTACK_COLLECTOR_URL", "http://127.0.0.1:" + collector.getAddress().getPort());
  }

  @BeforeClass
  public void startCollector() {
    // a split whose result never gets ready; its timeout URL gives the order
    collector.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      asked.add(exchange.getRequestMethod() + " " + path);
      String prefix = "https://collector-observability.browserstack.com/" + SPLIT + "/7";
      // The result path answers an empty object, the timeout path lists b.java before a.java, and
      // any other path, such as the split POST, gets the split reply whose URLs name the public
      // collector host.
      String answer = path.endsWith("/7/result") ? "{}"
          : path.endsWith("/7/timeout") ? "{\"tests\": [{\"filePath\": \"b.java\"}, {\"filePath\": \"a.java\"}]}"
          : "{\"timeout\": 1, \"timeoutInterval\": 1, \"resultUrl\": \"" + prefix + "/result\", \"timeoutUrl\": \"" + prefix + "/timeout\"}";
      byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    collector.start();
  }

  @AfterClass(alwaysRun = true)
  public void stopCollector() {
    collector.stop(0);
  }

  @Test
  public void orderComesFromTheTimeoutUrlWhenTheResultIsNeverReady() {
    TestOrderingServerHandler handler = new TestOrderingServerHandler();
    JSONObject split = handler.splitTests(Arrays.asList("a.java", "b.java"), "runPreviouslyFailedFirst");
    // Only the path of resultUrl is kept, without the host, which is why these requests still
    // reach the local server.
    assertEquals(split.get("resultUrl"), SPLIT + "/7/result");
    assertEquals(handler.getOrderedTestFiles(split), Arrays.asList("b.java", "a.java"));
    assertEquals(handler.getSplitTestsAPICallCount(), 1);
    assertEquals(asked, Arrays.asList("POST /" + SPLIT, "GET /" + SPLIT + "/7/result", "GET /" + SPLIT + "/7/timeout"));
    // A split with no URLs gives null rather than an empty list.
    assertNull(handler.getOrderedTestFiles(new JSONObject()));
  }
}
