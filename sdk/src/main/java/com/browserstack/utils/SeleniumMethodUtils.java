/*
 * Updates Automate sessions by two routes. The driver helpers build an {action, arguments} JSON
 * and run it as the script "browserstack_executor: <json>". The RestApi variants send a PUT with a
 * JSON body to automate/sessions/<id>.json using the configured credentials. Neither route throws:
 * failures and skipped calls are only logged at debug level, so callers get no signal of success.
 */
package com.browserstack.utils;

import browserstack.shaded.okhttp3.Response;
import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.testOps.RequestUtils;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * Names and marks Automate sessions, through the driver's `browserstack_executor` script or the Automate REST API.
 */
public class SeleniumMethodUtils {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(SeleniumMethodUtils.class);

    /**
     * The driver must implement JavascriptExecutor; otherwise the cast fails and, like any script
     * error, is caught and logged.
     */
    public static void executeBrowserstackExecutor(WebDriver driver, String action, JSONObject arguments) {
        JSONObject executor = new JSONObject();
        executor.put("action", action);
        executor.put("arguments", arguments);
        try {
            ((JavascriptExecutor) driver).executeScript("browserstack_executor: " + executor.toJSONString());
        } catch (Throwable t) {
            logger.debug("browserstack_executor {} failed: {}", action, UtilityMethods.getStackTraceAsString(t));
        }
    }

    public static void markSessionStatus(String status, String reason, WebDriver driver) {
        JSONObject arguments = new JSONObject();
        arguments.put("status", status);
        arguments.put("reason", reason);
        executeBrowserstackExecutor(driver, "setSessionStatus", arguments);
    }

    public static void markSessionName(String name, WebDriver driver) {
        JSONObject arguments = new JSONObject();
        arguments.put("name", name);
        executeBrowserstackExecutor(driver, "setSessionName", arguments);
    }

    public static void annotate(String data, String level, WebDriver driver) {
        JSONObject arguments = new JSONObject();
        arguments.put("data", data);
        arguments.put("level", level);
        executeBrowserstackExecutor(driver, "annotate", arguments);
    }

    public static boolean isDriverAlive(RemoteWebDriver driver) {
        // A purely client-side check of the session id; nothing is sent to the remote end.
        return driver != null && driver.getSessionId() != null;
    }

    public static void markSessionNameRestApi(String sessionId, String sessionName) {
        // A null or empty name sends nothing.
        if (UtilityMethods.isNullOrEmpty(sessionName)) {
            return;
        }
        JSONObject body = new JSONObject();
        body.put("name", sessionName);
        updateSession(sessionId, body);
    }

    public static void markSessionStatusRestApi(String sessionId, String reason, String status) {
        // String.valueOf turns a null status into "null", which is then skipped like any value
        // other than passed or failed, while "PASSED" is lowercased and accepted.
        String result = String.valueOf(status).toLowerCase();
        // Reads as (neither passed nor failed) or the config says to skip statuses, because &&
        // binds tighter than ||.
        if (!result.equals("passed") && !result.equals("failed") || BrowserStackConfig.getInstance().shouldSkipSessionStatus()) {
            return;
        }
        JSONObject body = new JSONObject();
        body.put("status", result);
        // A null reason is sent as an empty string.
        body.put("reason", reason == null ? "" : reason);
        updateSession(sessionId, body);
    }

    private static void updateSession(String sessionId, JSONObject body) {
        // The text "null" counts as a missing id as well.
        if (UtilityMethods.isNullOrEmpty(sessionId) || sessionId.equals("null")) {
            logger.debug("updateSession: no session id for {}", body);
            return;
        }
        // try-with-resources closes the response; only its status code is logged, and a
        // non-success code is not treated as an error.
        try (Response response = RequestUtils.makeRequest(RequestUtils.client, "PUT", RequestUtils.getCredentials(), Constants.API_URL, "automate/sessions/" + sessionId + ".json", body, null, null)) {
            logger.debug("updateSession: session={} body={} response={}", sessionId, body, response.code());
        } catch (Throwable t) {
            logger.debug("updateSession: session={} failed: {}", sessionId, UtilityMethods.getStackTraceAsString(t));
        }
    }
}
