/*
 * Reads Selenium driver details for observability: the remote server address behind a driver's
 * command executor, and capabilities turned into a json-simple object. Both methods swallow every
 * failure, logging it at debug level and returning null or an empty object instead.
 */
package com.browserstack.utils;

import browserstack.shaded.jackson.databind.ObjectMapper;
import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.json.simple.parser.JSONParser;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;

import java.lang.reflect.Field;
import java.util.Map;

import org.openqa.selenium.remote.CommandExecutor;
import org.openqa.selenium.remote.HttpCommandExecutor;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.remote.TracedCommandExecutor;

public class ObservabilitySeleniumUtilityMethods {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(ObservabilitySeleniumUtilityMethods.class);

    public static String getRemoteServerURL(RemoteWebDriver driver) {
        try {
            CommandExecutor executor = driver.getCommandExecutor();
            // If the "delegate" field cannot be found or read, the exception is caught below and
            // null is returned.
            if (executor instanceof TracedCommandExecutor) {
                // the traced executor wraps the HTTP executor that knows the server address
                Field delegate = TracedCommandExecutor.class.getDeclaredField("delegate");
                delegate.setAccessible(true);
                executor = (CommandExecutor) delegate.get(executor);
            }
            // Any other executor type gives null.
            if (executor instanceof HttpCommandExecutor) {
                return ((HttpCommandExecutor) executor).getAddressOfRemoteServer().toString();
            }
        } catch (Throwable t) {
            logger.debug("getRemoteServerURL: {}", UtilityMethods.getStackTraceAsString(t));
        }
        return null;
    }

    // the caps as JSON values (enums such as Platform become their names)
    public static JSONObject PopulateCaps(Map<String, Object> caps) {
        try {
            // Round-trips through Jackson text and the json-simple parser so nested maps and lists
            // become JSONObject and JSONArray values; null caps give an empty object.
            return caps == null ? new JSONObject() : (JSONObject) new JSONParser().parse(new ObjectMapper().writeValueAsString(caps));
        } catch (Exception e) {
            logger.debug("PopulateCaps: {}", UtilityMethods.getStackTraceAsString(e));
            // On failure the result is an empty object, never null, so callers can add to it
            // directly.
            return new JSONObject();
        }
    }
}
