/*
 * Takes Percy visual snapshots during Selenium runs, driven by the capture mode in the Percy
 * configuration. When a config is present, the constructor copies its auto-enabled flag and build
 * id into the global BrowserStackConfig and registers two hooks. Before each Selenium command,
 * auto mode captures when the command name is listed for that mode; after each test, testcase mode
 * captures once. Both hooks need a driver from a tracked automation instance and pass this
 * module's capture session to PercyUtils, and their errors are logged at debug level and never
 * propagated.
 */
package com.browserstack.v2.module;

import browserstack.sdk.v1.Sdk;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.percy.Percy;
import com.browserstack.percy.PercyCaptureMode;
import com.browserstack.percy.PercyCaptureSession;
import com.browserstack.percy.PercyUtils;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.SdkCLI;
import com.browserstack.v2.eventBus.Event;
import com.browserstack.v2.framework.AutomationFramework;
import com.browserstack.v2.framework.SeleniumFramework;
import com.browserstack.v2.framework.TestFramework;
import com.browserstack.v2.framework.constants.TestFrameworkConstants;
import com.browserstack.v2.framework.state.AutomationFrameworkState;
import com.browserstack.v2.framework.state.HookState;
import com.browserstack.v2.framework.state.TestFrameworkState;
import com.browserstack.v2.instance.AutomationFrameworkInstance;
import com.browserstack.v2.instance.TestFrameworkInstance;

import java.util.Collections;

import org.openqa.selenium.remote.Command;

/**
 * The Percy module is responsible for capturing screenshots using Percy.
 */
public class PercyModule extends BaseModule{
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(PercyModule.class);
    public static final String MODULE_NAME = PercyModule.class.getSimpleName();
    /**
     * Static, so every PercyModule shares the config of the most recently constructed one,
     * including a null config.
     */
    private static Sdk.Percy percyConfig;
    private final PercyCaptureSession percySession;
    private static final BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();

    public PercyModule(Sdk.Percy percyConfig) {
        // Assigned before the null check, so a null config still replaces any earlier one; in that
        // case no settings are copied and no hooks are registered.
        PercyModule.percyConfig = percyConfig;
        this.percySession = new PercyCaptureSession();
        if(percyConfig == null){
            logger.warn("PercyConfig is null. Skipping percy capture.");
            return;
        }
        browserStackConfig.setPercyAutoEnabled(PercyModule.percyConfig.getIsPercyAutoEnabled());
        browserStackConfig.setPercyBuildId(PercyModule.percyConfig.getPercyBuildId());
        SeleniumFramework.registerObserver(AutomationFrameworkState.EXECUTE, HookState.PRE, this::onPreExecute);
        TestFramework.registerObserver(TestFrameworkState.TEST, HookState.POST, this::onPostExecute);
    }

    @Override
    public String getModuleName() {
        return MODULE_NAME;
    }

    public PercyCaptureSession getPercySession() {
        return percySession;
    }

    public Boolean isEnabled(){
        return Boolean.TRUE;
    }

    public void onPreExecute(Event event){
        logger.info("onPreExecute: event={} {}", event.toString(), event.getData().toString());

        TestFrameworkInstance testInstance = SdkCLI.getInstance().getTestFramework().getCurrentTestInstance();
        // The command and the automation instance come from the event data, while the test
        // instance comes from the CLI's current test.
        Command command = (Command) event.getData().getOrDefault("command", null);
        AutomationFrameworkInstance automationFrameworkInstance = (AutomationFrameworkInstance) event.getData().getOrDefault("instance", null);
        if(testInstance == null || automationFrameworkInstance == null || command == null){
            logger.debug("onPreExecute: Unable to capture screenshot, command={} instance={} autoInstance={}", command, testInstance, automationFrameworkInstance);
            return;
        }
        try {
            Object driver = automationFrameworkInstance.getDriver();
            String sessionName = (String) TestFramework.getState(testInstance, TestFrameworkConstants.KEY_SESSION_NAME, null);
            // A session name from the test's state is needed, and without it or a driver the
            // command runs with no capture.
            if(driver == null || sessionName == null){
                logger.debug("Percy pre execute failed method={} driver={} sessionName={}", command.getName(), driver, sessionName);
                return;
            }
            // Example: in auto mode, a command named click is captured only if the auto list in
            // Percy.elementTransforms contains click; in testcase mode this hook never captures.
            if(percyConfig.getPercyCaptureMode().equals("auto") && shouldCaptureForCommand(command.getName())) {
                PercyUtils.autoCapturePercyForCli(percyConfig.getPercyCaptureMode(), sessionName, percySession, driver);
            }
        }catch(Exception e){
            logger.debug("Percy pre execute failed with error - {}", UtilityMethods.getStackTraceAsString(e));
        }
    }

    /**
     * Reads the shared static config, so it relies on a non-null config having been set.
     */
    public String getPercyCaptureMode() {
        return percyConfig.getPercyCaptureMode();
    }

    private void onPostExecute(Event event){
        logger.info("onPostExecute: event={}",event.toString());
        TestFrameworkInstance testInstance = (TestFrameworkInstance) event.getData().getOrDefault("instance", null);
        // Unlike onPreExecute, the driver comes from the framework's tracked automation instance
        // rather than the event, and the test instance is taken from the event.
        AutomationFrameworkInstance automationFrameworkInstance = AutomationFramework.getTrackedInstance();
        if(automationFrameworkInstance == null){
            logger.debug("onPostExecute: automation framework instance={}", automationFrameworkInstance);
            return;
        }
        try{
            Object driver = automationFrameworkInstance.getDriver();
            if (driver == null){
                logger.debug("Percy post execute failed with error - driver is null");
                return;
            }
            String sessionName = (String) TestFramework.getState(testInstance, TestFrameworkConstants.KEY_SESSION_NAME, null);
            // Only testcase mode captures here, which gives one snapshot per finished test.
            if(percyConfig.getPercyCaptureMode().equals("testcase")) {
                PercyUtils.autoCapturePercyForCli(percyConfig.getPercyCaptureMode(), sessionName, percySession, driver);
            }
        }catch(Exception e){
            logger.debug("Percy after execute failed with error - {}", UtilityMethods.getStackTraceAsString(e));
        }
    }

    /**
     * Looks up the command list for the parsed capture mode; a mode with no entry yields an empty
     * list, so no command is captured.
     */
    public boolean shouldCaptureForCommand(String command) {
        return Percy.elementTransforms.getOrDefault(PercyCaptureMode.fromString(getPercyCaptureMode()), Collections.emptyList()).contains(command);
    }
}
