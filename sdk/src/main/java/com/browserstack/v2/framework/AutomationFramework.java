/*
 * Base class for browser-automation framework adapters. It keeps one process-wide static map from
 * a tracked context id to an AutomationFrameworkInstance, offers static helpers that read and
 * write per-instance state, and sends lifecycle events to observers through the EventDispatcher
 * singleton. Observers register under a key that SdkCliUtils.getHookRegistryKey builds from a
 * framework state and a hook state. runHooks notifies under a key built the same way, so an
 * observer is reached only when both states match. Subclasses supply session marking, hub URL
 * handling and driver capability handling.
 */
package com.browserstack.v2.framework;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.SdkCliUtils;
import com.browserstack.v2.eventBus.Event;
import com.browserstack.v2.eventBus.EventDispatcher;
import com.browserstack.v2.framework.state.AutomationFrameworkState;
import com.browserstack.v2.framework.state.HookState;
import com.browserstack.v2.instance.AutomationFrameworkInstance;
import com.browserstack.v2.instance.TrackedContext;
import com.browserstack.v2.instance.TrackedInstance;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public abstract class AutomationFramework {

    private static final Logger logger = BrowserstackLoggerFactory.getLogger(
        AutomationFramework.class
    );

    /**
     * Static, so every subclass and thread shares one registry; ConcurrentHashMap lets test
     * threads put and get at the same time. A second setTrackedInstance with the same context id
     * replaces the earlier instance.
     */
    private static Map<Integer, AutomationFrameworkInstance> trackedInstances =
        new ConcurrentHashMap<>();
    private String frameworkName;
    private String frameworkVersion;

    public static String KEY_AUTOMATION_SESSIONS = "automation_sessions";
    public static String KEY_NON_BROWSERSTACK_AUTOMATION_SESSIONS =
        "non_browserstack_automation_sessions";

    public AutomationFramework(
        String frameworkName,
        String frameworkVersion
    ) {
        this.frameworkName = frameworkName;
        this.frameworkVersion = frameworkVersion;
    }

    public String getAutomationFrameworkName() {
        return frameworkName;
    }

    public String getAutomationFrameworkVersion() {
        return frameworkVersion;
    }

    /**
     * Builds a context from the current instance name and looks up its id. A lookup finds an entry
     * only when that id equals the one used in setTrackedInstance. It returns null when nothing
     * was stored, for example before any PRE hook has tracked an instance.
     */
    public static AutomationFrameworkInstance getTrackedInstance() {
        TrackedContext context = TrackedInstance.createContext(
            UtilityMethods.getCurrentInstanceName()
        );
        return trackedInstances.get(context.getId());
    }

    public static void setTrackedInstance(
        TrackedContext context,
        AutomationFrameworkInstance instance
    ) {
        trackedInstances.put(context.getId(), instance);
    }

    /**
     * Returns the live shared map rather than a copy, so changes a caller makes are seen by every
     * later lookup.
     */
    public static Map<Integer, AutomationFrameworkInstance> getInstances() {
        return trackedInstances;
    }

    /**
     * The base implementation only logs the state pair; SeleniumFramework overrides it to resolve
     * an instance and dispatch hooks.
     */
    public void trackEvent(
        AutomationFrameworkState automationFrameworkState,
        HookState hookState,
        HashMap<String, Object> data
    ) {
        logger.debug(
            "trackEvent: automationFrameworkState={}; hookState={}",
            automationFrameworkState,
            hookState
        );
    }

    public void runHooks(
        AutomationFrameworkInstance instance,
        AutomationFrameworkState automationFrameworkState,
        HookState hookState,
        Event event
    ) {
        logger.debug(
            "runHooks: automationFrameworkState={}; hookState={}",
            automationFrameworkState,
            hookState
        );
        // Observers are selected by the state pair alone; the event carries whatever data the
        // caller put into it.
        EventDispatcher
            .getInstance()
            .notifyModuleObservers(
                SdkCliUtils.getHookRegistryKey(
                    automationFrameworkState,
                    hookState
                ),
                event
            );
    }

    public abstract void markSessionName(Object driver, String testName);

    public abstract void markSessionStatus(
        Object driver,
        String status,
        String reason
    );

    public abstract boolean isBrowserstackHubUrl(Object driver);

    public abstract String getOptimalHubUrl();

    public abstract void setOptimalHubUrl(String hubUrl);

    /**
     * setDriverCaps takes an explicit index while getDriverCaps takes none, so implementations
     * must work out the index for reads themselves.
     */
    public abstract void setDriverCaps(Integer index, Object caps);

    public abstract Object getDriverCaps();

    public static void registerObserver(
        AutomationFrameworkState automationFrameworkState,
        HookState hookState,
        Consumer<Event> observer
    ) {
        EventDispatcher
            .getInstance()
            .registerModuleObserver(
                SdkCliUtils.getHookRegistryKey(
                    automationFrameworkState,
                    hookState
                ),
                observer
            );
    }

    public static Object getState(
        AutomationFrameworkInstance instance,
        String key,
        Object defaultValue
    ) {
        // A null instance gives back the caller's default with an info log instead of throwing.
        if (instance == null) {
            logger.info("Cannot get state instance is null");
            return defaultValue;
        }

        logger.debug(
            "AutomationFramework getState: instance={} key={}",
            instance.ref(),
            key
        );
        return instance.getData(key, defaultValue);
    }

    public static void setState(
        AutomationFrameworkInstance instance,
        String key,
        Object value
    ) {
        // A null instance makes the write a no-op, with only an info log.
        if (instance == null) {
            logger.info("Cannot set state instance is null");
            return;
        }

        logger.debug(
            "AutomationFramework setState: instance={} key={} value={}",
            instance.ref(),
            key,
            value
        );

        instance.updateData(key, value);
    }

    public static boolean hasState(
        AutomationFrameworkInstance instance,
        String key
    ) {
        // Requires a non-null instance: unlike getState and setState there is no guard, and
        // instance.ref() is called first.
        logger.debug(
            "AutomationFramework hasState: instance={} key={}",
            instance.ref(),
            key
        );
        return instance.checkData(key);
    }

    public static void setInstanceEntries(
        AutomationFrameworkInstance instance,
        Map<String, Object> entries
    ) {
        // Both the instance and entries must be non-null, because ref() and toString() are called
        // before the update.
        logger.debug(
            "AutomationFramework setInstanceEntries: instance={} entries={}",
            instance.ref(),
            entries.toString()
        );
        instance.updateData(entries);
    }
}
