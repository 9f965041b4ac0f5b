/*
 * Both methods take the TestNgCurrentRemoteWebdriver wrapper and hand the work to
 * SeleniumMethodUtils: one acts through the driver itself, the other through the REST API by
 * session id.
 */
package com.browserstack.utils;

import browserstack.shaded.commons.lang3.StringUtils;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.TestNgCurrentRemoteWebdriver;

import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * Annotates and marks the Automate session of a test's driver (legacy path).
 */
public class AutomationUtils {

    public static void seleniumAnnotate(BrowserStackConfig config, String data, String level, TestNgCurrentRemoteWebdriver driver) {
        SeleniumMethodUtils.annotate(data, level, driver.getRemoteWebDriver());
    }

    public static void seleniumStatusRestApi(TestNgCurrentRemoteWebdriver driver) {
        RemoteWebDriver remoteWebDriver = driver.getRemoteWebDriver();
        // The live driver's session id is preferred. The stored id is used when there is no remote
        // driver or it has no session.
        String sessionId = remoteWebDriver != null && remoteWebDriver.getSessionId() != null ? remoteWebDriver.getSessionId().toString() : driver.getSessionId();
        // A reason is sent only for status "failed" in any case, as the error messages joined by "
        // | ", e.g. ["a","b"] gives "a | b". Any other status sends an empty reason.
        String reason = "failed".equalsIgnoreCase(driver.getSessionStatus()) ? StringUtils.join(driver.getSessionErrorMessage(), " | ") : "";
        SeleniumMethodUtils.markSessionStatusRestApi(sessionId, reason, driver.getSessionStatus());
    }
}
