package com.browserstack.utils;

import browserstack.shaded.okhttp3.Response;
import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.Constants;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.testOps.RequestUtils;

/**
 * Espresso app accessibility: there is no driver to run the scan script, so the scan of the running test
 * is requested from the accessibility API.
 */
public class EspressoUtils {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(EspressoUtils.class);

    public static void performEspressoAppA11yScan(String methodName) {
        JSONObject params = AccessibilityUtilityMethods.getParamsForScan(methodName, CurrentTestMap.getTestForCurrentThread());
        String jwt = UtilityMethods.getPropertyfromEnvOrSystem("BROWSERSTACK_TESTHUB_JWT");
        try (Response response = RequestUtils.makeRequest(RequestUtils.client, "POST", null, Constants.ACCESSIBILITY_URL, "api/v1/automate/scan", params, jwt, null)) {
            logger.debug("performEspressoAppA11yScan: method={} response={}", methodName, response.code());
        } catch (Throwable t) {
            logger.debug("performEspressoAppA11yScan: failed {}", UtilityMethods.getStackTraceAsString(t));
        }
    }
}
