/*
 * Sends automatic Percy snapshots to the local Percy server. The legacy entry point takes the
 * current thread's driver from the driver map and forwards to the CLI entry point. That entry
 * point checks once per JVM that the server passes its health check. It then posts the session id,
 * executor URL, capabilities and a base64 screenshot under a counter-suffixed snapshot name. Every
 * failure is logged at debug and swallowed, so the test keeps running.
 */
package com.browserstack.percy;

import browserstack.shaded.okhttp3.Response;
import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.json.simple.parser.JSONParser;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.Constants;
import com.browserstack.config.TestNgCurrentRemoteWebdriver;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.testOps.RequestUtils;
import com.browserstack.utils.BrowserStackDriverMap;
import com.browserstack.utils.ObservabilitySeleniumUtilityMethods;
import com.browserstack.utils.UtilityMethods;

import org.openqa.selenium.OutputType;
import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * Takes Percy snapshots through the driver and hands them to the local Percy server (setting PERCY_SERVER_ADDRESS).
 */
public class PercyUtils {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(PercyUtils.class);
    /**
     * Tri-state cache: null until the first health check, then fixed for the rest of the run, even
     * if the server starts later.
     */
    private static Boolean percyServerRunning = null;

    // legacy path: the current thread's driver of the TestNG listeners
    public static void autoCapturePercy(String mode) {
        TestNgCurrentRemoteWebdriver driver = BrowserStackDriverMap.getCurrentActiveDriver();
        // Without a Percy session there is no snapshot counter, so nothing is sent.
        if (driver == null || driver.getPercySession() == null) {
            logger.debug("autoCapturePercy: no driver with a Percy session for mode {}", mode);
            return;
        }
        autoCapturePercyForCli(mode, driver.getSessionName(), driver.getPercySession(), driver.getRemoteWebDriver());
    }

    public static void autoCapturePercyForCli(String captureMode, String sessionName, PercyCaptureSession session, Object driver) {
        // When the server is down, every call returns here silently after the single warning.
        if (!isPercyServerRunning()) {
            return;
        }
        try {
            // A driver that is not a RemoteWebDriver throws ClassCastException, which the catch
            // below logs.
            RemoteWebDriver remoteWebDriver = (RemoteWebDriver) driver;
            // The counter advances before the request, so a failed post still uses up a number,
            // e.g. session login gives login-1, then login-2.
            String snapshotName = session.getSnapshotName(sessionName);
            JSONObject body = new JSONObject();
            body.put("snapshotName", snapshotName);
            body.put("sessionId", String.valueOf(remoteWebDriver.getSessionId()));
            body.put("commandExecutorUrl", ObservabilitySeleniumUtilityMethods.getRemoteServerURL(remoteWebDriver));
            body.put("capabilities", ObservabilitySeleniumUtilityMethods.PopulateCaps(remoteWebDriver.getCapabilities().asMap()));
            body.put("screenshot", remoteWebDriver.getScreenshotAs(OutputType.BASE64));
            // try-with-resources closes the response; only its status code is logged.
            try (Response response = RequestUtils.makeRequest(RequestUtils.client, "POST", null, Constants.PERCY_SERVER_ADDRESS, "percy/automateScreenshot", body, null, null)) {
                logger.debug("autoCapturePercy: mode={} snapshot={} response={}", captureMode, snapshotName, response.code());
            }
        } catch (Throwable t) {
            logger.debug("autoCapturePercy: mode={} failed {}", captureMode, UtilityMethods.getStackTraceAsString(t));
        }
    }

    // GET {PERCY_SERVER_ADDRESS}/percy/healthcheck, asked once per run
    private static synchronized boolean isPercyServerRunning() {
        // The method is synchronized, so concurrent first snapshots cause only one health check.
        if (percyServerRunning == null) {
            try (Response response = RequestUtils.makeRequest(RequestUtils.client, "GET", null, Constants.PERCY_SERVER_ADDRESS, "percy/healthcheck", null, null, null)) {
                // Counts as running only for a 2xx status whose JSON body has success set to the
                // boolean true; a non-JSON body throws and counts as not running.
                percyServerRunning = response.isSuccessful()
                        && Boolean.TRUE.equals(((JSONObject) new JSONParser().parse(response.body().string())).get("success"));
            } catch (Throwable t) {
                logger.debug("isPercyServerRunning: {}", UtilityMethods.getStackTraceAsString(t));
                percyServerRunning = false;
            }
            // Warns only once, because later calls find the cached value and skip this block.
            if (!percyServerRunning) {
                logger.warn("Percy server is not running at {}, snapshots are not taken", Constants.PERCY_SERVER_ADDRESS);
            }
        }
        return percyServerRunning;
    }
}
