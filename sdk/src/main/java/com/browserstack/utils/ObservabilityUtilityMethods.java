package com.browserstack.utils;

import browserstack.shaded.org.json.simple.JSONObject;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.TestNgCurrentRemoteWebdriver;
import com.browserstack.testHub.TestHubUtils;

import java.util.Map;

public class ObservabilityUtilityMethods {
    // Marks the Automate session with the time the test ended, so observability links the session to the test.
    public static void sendSync(TestNgCurrentRemoteWebdriver driver, BrowserStackConfig config) {
        if (driver == null || driver.getRemoteWebDriver() == null || config == null
                || !config.isTestOpsSession() || !config.shouldPatch()) {
            return;
        }
        AutomationUtils.seleniumAnnotate(config, "ObservabilitySync:" + System.currentTimeMillis(), "debug", driver);
    }

    public static String getStackTraceAsString(Throwable t) {
        return UtilityMethods.getStackTraceAsString(t);
    }

    // eventType is a TestHub event name, or "Logs" for LogCreated events.
    public static boolean shouldSkipEvent(String eventType) {
        return !TestHubUtils.shouldProcessEventForTesthub("Logs".equals(eventType) ? "LogCreated" : eventType);
    }

    // The build's custom tags (browserstack.yml customTag), null when none.
    public static JSONObject getCustomTags(BrowserStackConfig config) {
        Object customTag = config.getCapabilities().get("customTag");
        return customTag instanceof Map && !((Map<?, ?>) customTag).isEmpty() ? new JSONObject((Map<?, ?>) customTag) : null;
    }
}
