/*
 * Asks a remote orchestration service to split and order a list of test file paths for this node,
 * then fetches the ordered list. splitTests sends the request, built from the node index and node
 * count settings, the config's project and build names, and the test paths. It reduces the
 * response to a timeout, a poll interval and two URLs with their fixed host prefix removed.
 * getOrderedTestFiles takes that reduced object, polls the result URL until tests arrive or the
 * timeout passes, then tries the timeout URL once. Both methods catch every exception and return
 * null instead of throwing, and result-URL fetches are tallied in an instance counter.
 */
package com.browserstack.testOrchestration;

import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.testOps.RequestUtils;
import com.browserstack.utils.UtilityMethods;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class TestOrderingServerHandler {
    private BrowserStackConfig config;

    private static final Logger logger = BrowserstackLoggerFactory.getLogger(TestOrderingServerHandler.class);

    /**
     * Counts every result-URL fetch made by this instance, including fetches that returned no
     * tests; it is never reset, and the single timeout-URL fetch is not counted.
     */
    private int splitTestsApiCallCount = 0;

    /**
     * Fallback timeout in seconds, converted to milliseconds in getOrderedTestFiles; both defaults
     * are long so they box to Long and match the casts made there.
     */
    private long defaultTimeout = 60;
    private long defaultTimeoutInterval = 5;

    public TestOrderingServerHandler() {
        this.config = BrowserStackConfig.getInstance();
    }

    public int getSplitTestsAPICallCount() {
        return splitTestsApiCallCount;
    }

    /**
     * Returns null when any step throws, for example a non-numeric node setting, a null test list,
     * or a URL that lacks the expected prefix.
     */
    public JSONObject splitTests(List<String> testsToBeOrdered, String orchestrationStrategy) {
        JSONObject processedSplitTestsResponse = null;
    
        try {
            // Prepare the request JSON object for split tests API
            logger.debug("[splitTests] Sending test files");
            JSONObject splitTestsRequestJSON = new JSONObject();
            // Defaults of 0 and 1 make an unsplit run node 0 of 1 total; a non-numeric value
            // throws NumberFormatException, which is caught below.
            splitTestsRequestJSON.put("nodeIndex", Integer.parseInt(UtilityMethods.getPropertyFromEnvOrSystemOrDefault("BROWSERSTACK_NODE_INDEX", "0")));
            splitTestsRequestJSON.put("totalNodes", Integer.parseInt(UtilityMethods.getPropertyFromEnvOrSystemOrDefault("BROWSERSTACK_TOTAL_NODE_COUNT", "1")));
            splitTestsRequestJSON.put("projectName", this.config.getProjectName());
            splitTestsRequestJSON.put("buildName", this.config.getBuildName());
            splitTestsRequestJSON.put("buildRunIdentifier", UtilityMethods.getPropertyFromEnvOrSystemOrDefault("BROWSERSTACK_BUILD_RUN_IDENTIFIER", null));
            splitTestsRequestJSON.put("orchestrationStrategy", orchestrationStrategy);
            splitTestsRequestJSON.put("hostInfo", UtilityMethods.getHostInfo());
    
            ArrayList<JSONObject> testJSONs = new ArrayList<JSONObject>();
            // Each path becomes an object with a single filePath key, in the input order.
            for (String test: testsToBeOrdered) {
                JSONObject fileJSON = new JSONObject();
                fileJSON.put("filePath", test);
                testJSONs.add(fileJSON);
            }
    
            splitTestsRequestJSON.put("tests", testJSONs);
    
            // Send split tests API request
            JSONObject splitTestsResponseJSON = RequestUtils.testOrchestrationSplitTests(splitTestsRequestJSON);
    
            // Process response from split tests API
            JSONObject processedResponseJSON = new JSONObject();
            // Only a missing or null server value falls back to the default; a present value keeps
            // whatever type the response parser produced.
            processedResponseJSON.put("timeout", Optional.ofNullable(splitTestsResponseJSON.get("timeout")).orElse(defaultTimeout));
            processedResponseJSON.put("timeoutInterval", Optional.ofNullable(splitTestsResponseJSON.get("timeoutInterval")).orElse(defaultTimeoutInterval));
    
            // Keeps the part after the fixed host prefix, so a value of prefix plus "a/b" becomes
            // "a/b"; if the prefix is absent, split returns one element, index 1 throws, and the
            // method returns null.
            processedResponseJSON.put("resultUrl", splitTestsResponseJSON.get("resultUrl") != null ? ((String) splitTestsResponseJSON.get("resultUrl")).split("https://collector-observability.browserstack.com/")[1] : null);
    
            processedResponseJSON.put("timeoutUrl", splitTestsResponseJSON.get("timeoutUrl") != null ? ((String) splitTestsResponseJSON.get("timeoutUrl")).split("https://collector-observability.browserstack.com/")[1] : null);
    
            // Missing fields are only logged; the defaults or null URLs set above are what get
            // returned.
            if (splitTestsResponseJSON.get("timeout") == null || splitTestsResponseJSON.get("timeoutInterval") == null || splitTestsResponseJSON.get("timeoutUrl") == null || splitTestsResponseJSON.get("resultUrl") == null) {
                logger.debug("[processSplitTestsResponse] Received null value(s) for some attributes in split tests API response");
            }
            processedSplitTestsResponse = processedResponseJSON;
        } catch (Exception e) {
            logger.debug("[splitTests] Exception in sending test files: " + UtilityMethods.getStackTraceAsString(e));
        }
        return processedSplitTestsResponse;
    }
    
    public ArrayList<String> getOrderedTestFiles(JSONObject processedSplitTestsResponse) {
        ArrayList<String> processedResponse = new ArrayList<String>();
    
        try {
            logger.debug("[getOrderedTestFiles] Fetching ordered test files");
            ArrayList<JSONObject> orderedTests = null; 
            
            long startTime = System.currentTimeMillis();
            // The defaults apply only when a key is absent, and splitTests always sets both keys;
            // a value that is not a Long makes the cast throw, which yields null.
            long timeoutInterval = (Long) processedSplitTestsResponse.getOrDefault("timeoutInterval", defaultTimeoutInterval);
            long timeout = (Long) processedSplitTestsResponse.getOrDefault("timeout", defaultTimeout);
            // Seconds to milliseconds: a timeout of 60 becomes 60000.
            timeout = timeout * 1000;
    
            String timeoutUrl = (String) processedSplitTestsResponse.getOrDefault("timeoutUrl", null);
            String resultUrl = (String) processedSplitTestsResponse.getOrDefault("resultUrl", null);
    
            if (resultUrl == null && timeoutUrl == null) {
                // With no URL at all the result is null, not an empty list.
                return processedResponse = null;
            }

            // The deadline is checked only before each fetch, so with timeout 60 and interval 5
            // roughly twelve or thirteen fetches happen, depending on request time, and a miss
            // always sleeps even when the deadline has already passed.
            while (resultUrl != null && System.currentTimeMillis() - startTime < timeout) {
                JSONObject getTestsOrderedResponse = RequestUtils.getTestOrchestrationOrderedTests(resultUrl, new JSONObject());
                if (getTestsOrderedResponse.get("tests") != null) {
                    orderedTests = (ArrayList<JSONObject>) getTestsOrderedResponse.get("tests");
                }
                splitTestsApiCallCount++;
                if (orderedTests != null) {
                    break;
                }
                Thread.sleep(timeoutInterval * 1000);
                logger.debug("[getOrderedTestFiles] Fetching ordered tests from result URL after waiting for " + timeoutInterval + " seconds.");
            }
    
            // A single fetch from the timeout URL, used only when result-URL polling produced no
            // list.
            if (timeoutUrl != null && orderedTests == null) {
                logger.debug("[getOrderedTestFiles] Fetching ordered tests from timeout URL");
                JSONObject getTestsOrderedResponse = RequestUtils.getTestOrchestrationOrderedTests(timeoutUrl, new JSONObject());
                if (getTestsOrderedResponse.get("tests") != null) {
                    orderedTests = (ArrayList<JSONObject>) getTestsOrderedResponse.get("tests");
                }
            }
    
            if (orderedTests != null && !orderedTests.isEmpty()) {
                for (JSONObject testObj : orderedTests) {
                    // A test entry without filePath adds null to the list.
                    processedResponse.add((String) testObj.get("filePath"));
                }
            }
    
            // A missing list gives null, while an empty list from the server gives an empty
            // result.
            if (orderedTests == null) {
                return processedResponse = null;
            }
        } catch (Exception e) {
            logger.debug("[getOrderedTestFiles] Exception in fetching ordered test files: " + UtilityMethods.getStackTraceAsString(e));
            // Any failure, including an interrupt during the sleep, makes the caller receive null.
            processedResponse = null;
        }
        return processedResponse;
    }
    
    
}
