/*
 * Static helpers for the CLI-driven flow: marking the run as an observability session, recognising
 * BrowserStack hub URLs, classifying hook state names, and sending the sync annotation through a
 * tracked driver. They share no state beyond the compiled hook-name pattern and the
 * BrowserStackConfig singleton.
 */
package com.browserstack.v2.framework.utils;

import browserstack.sdk.v1.Sdk;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.SeleniumMethodUtils;
import com.browserstack.v2.framework.AutomationFramework;
import com.browserstack.v2.framework.constants.AutomationFrameworkConstants;
import com.browserstack.v2.instance.AutomationFrameworkInstance;

import java.net.URI;
import java.util.regex.Pattern;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;

public class FrameworkUtils {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(FrameworkUtils.class);
    /**
     * "BEFORE_EACH" matches, while "TEST" does not, and neither does "BEFORE" without an
     * underscore.
     */
    private static final Pattern HOOK_STATE = Pattern.compile("^(BEFORE|AFTER|SETUP|TEARDOWN)_.*");

    // observability is on for this run (the CLI started its build)
    public static void setO11yRelatedSettings(Sdk.StartBinSessionResponse response) {
        logger.debug("setO11yRelatedSettings: observability={}", response.getObservability());
        // The session is marked whatever the response's observability value is; that value is only
        // logged.
        BrowserStackConfig.getInstance().setTestOpsSession(true);
    }

    // the url points at the configured hub, or at a BrowserStack host
    public static boolean isBrowserstackHubUrl(String url) {
        try {
            // Malformed text and null input throw, and both give false, as does a URL without a
            // host. A BrowserStack host suffix matches on any port; otherwise host and port must
            // equal the hub's, and getPort gives -1 when none is written, so an explicit default
            // port does not match an omitted one.
            URI target = URI.create(url);
            URI hub = URI.create(Constants.HUB_URL);
            return target.getHost() != null && (target.getHost().endsWith("browserstack.com")
                    || target.getHost().equals(hub.getHost()) && target.getPort() == hub.getPort());
        } catch (Exception e) {
            return false;
        }
    }

    // whether a TestFrameworkState name is a setup/teardown hook's
    public static boolean matchHookRegex(String stateName) {
        return HOOK_STATE.matcher(stateName).matches();
    }

    // marks the Automate session with the running test for observability
    public static void performO11ySync(AutomationFrameworkInstance instance) {
        Object driver = instance.getDriver();
        // A script-capable driver is required; an instance with no recorded hub flag counts as a
        // BrowserStack hub, because the default is true.
        if (!(driver instanceof JavascriptExecutor)
                || !(boolean) AutomationFramework.getState(instance, AutomationFrameworkConstants.KEY_IS_BROWSERSTACK_HUB, true)) {
            logger.debug("performO11ySync: no BrowserStack driver for instance={}", instance.ref());
            return;
        }
        // The text is "ObservabilitySync:" followed by the current epoch milliseconds, sent at
        // debug level.
        SeleniumMethodUtils.annotate("ObservabilitySync:" + System.currentTimeMillis(), "debug", (WebDriver) driver);
    }
}
