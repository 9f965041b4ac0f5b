/*
 * Builds one event with the given name and a detail object describing the SDK run: hook, error
 * flag, framework, version, run id and product map. It posts the event with the user's Basic
 * credentials. Any Throwable, including one raised while building the detail, is logged at debug
 * level and swallowed, so the caller always continues.
 */
package com.browserstack.utils;

import browserstack.shaded.okhttp3.Response;
import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.testHub.TestHubUtils;
import com.browserstack.testOps.RequestUtils;

// Posts the SDK's funnel events to {API_URL}/sdk/v1/event.
public class FunnelInstrumentation {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(FunnelInstrumentation.class);

    public static void sendSDKEvent(String eventName, boolean isError, String hook) {
        try {
            BrowserStackConfig config = BrowserStackConfig.getInstance();
            JSONObject detail = new JSONObject();
            detail.put("hook", hook);
            // is_error comes from the caller.
            detail.put("is_error", isError);
            detail.put("language", "java");
            detail.put("framework", config.getFramework());
            detail.put("sdk_version", Constants.JAVAAGENT_VERSION);
            detail.put("sdk_run_id", config.getSDKRunId());
            detail.put("product_map", TestHubUtils.getProductMap());
            JSONObject event = new JSONObject();
            event.put("event_type", eventName);
            event.put("detail", detail);
            // The response is closed by try-with-resources. Its status is only logged, and a
            // failed send is not retried.
            try (Response response = RequestUtils.makeRequest(RequestUtils.client, "POST",
                    RequestUtils.getCredentials(), Constants.API_URL, "sdk/v1/event", event, null, null)) {
                logger.debug("sendSDKEvent: {} sent with status {}", eventName, response.code());
            }
        } catch (Throwable t) {
            logger.debug("sendSDKEvent: failed to send {}: {}", eventName, UtilityMethods.getStackTraceAsString(t));
        }
    }
}
