/*
 * Base class for test-runner adapters. It keeps one static map from context id to
 * TestFrameworkInstance, shared by every subclass. Instances are tied to thread and process ids:
 * getCurrentTestInstance and getContextInstances select by those ids and favour the newest
 * createdAt. setState and setInstanceEntries rebind an instance's context to the calling thread
 * and process after writing, so a test that moves threads is found there afterwards. runHooks
 * stamps the instance and states onto the event before notifying observers registered under the
 * same key. updateInstanceState moves the current states into the last-state slots.
 */
package com.browserstack.v2.framework;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.SdkCliUtils;
import com.browserstack.v2.eventBus.Event;
import com.browserstack.v2.eventBus.EventDispatcher;
import com.browserstack.v2.framework.state.HookState;
import com.browserstack.v2.framework.state.TestFrameworkState;
import com.browserstack.v2.instance.TestFrameworkInstance;
import com.browserstack.v2.instance.TrackedContext;
import com.browserstack.v2.instance.TrackedInstance;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public abstract class TestFramework {

    private static final Logger logger = BrowserstackLoggerFactory.getLogger(
        TestFramework.class
    );
    /**
     * Static although getInstances and setInstance are instance methods, so every TestFramework
     * object reads and writes the same map.
     */
    private static Map<Integer, TestFrameworkInstance> trackedInstances =
        new ConcurrentHashMap<>();
    private List<String> testFrameworks;
    private Map<String, String> testFrameworksVersions;

    public String binSessionId;

    public TestFramework(
        List<String> testFrameworks,
        Map<String, String> testFrameworksVersions,
        String binSessionId
    ) {
        this.testFrameworks = testFrameworks;
        this.testFrameworksVersions = testFrameworksVersions;
        this.binSessionId = binSessionId;
    }

    public Map<Integer, TestFrameworkInstance> getInstances() {
        return trackedInstances;
    }

    public void setInstance(
        TrackedContext context,
        TestFrameworkInstance instance
    ) {
        trackedInstances.put(context.getId(), instance);
    }

    public List<String> getTestFrameworks() {
        return this.testFrameworks;
    }

    public Map<String, String> getTestFrameworksVersions() {
        return this.testFrameworksVersions;
    }

    /**
     * The base implementation only logs the state pair.
     */
    public void trackEvent(
        TestFrameworkState testFrameworkState,
        HookState hookState,
        Object... args
    ) {
        logger.debug(
            "trackEvent: testFrameworkState={}; hookState={}",
            testFrameworkState,
            hookState
        );
    }

    /**
     * Linear scan over all tracked instances, keeping the one whose thread and process ids match
     * the caller's and whose createdAt is latest. For example, two matches created at t1 < t2
     * yield the t2 instance. It returns null when nothing matches.
     */
    public TestFrameworkInstance getCurrentTestInstance() {
        Iterator<TestFrameworkInstance> iterator = this.getInstances()
            .values()
            .iterator();
        TestFrameworkInstance current = null;
        while (iterator.hasNext()) {
            TestFrameworkInstance instance = iterator.next();
            if (
                instance.getContext().getThreadId() ==
                UtilityMethods.getCurrentThreadId().intValue() &&
                instance.getContext().getProcessId() ==
                UtilityMethods.getCurrentProcessId().intValue() &&
                (current == null || instance.getCreatedAt().compareTo(current.getCreatedAt()) > 0)
            ) current = instance;
        }
        return current;
    }

    public void runHooks(
        TestFrameworkInstance instance,
        TestFrameworkState testFrameworkState,
        HookState hookState,
        Event event
    ) {
        logger.debug(
            String.format(
                "runHooks: testFrameworkState=%s; testHookState=%s",
                testFrameworkState,
                hookState
            )
        );
        // Added before notifying so every observer can read the instance and both states from the
        // event itself.
        event.addData("instance", instance);
        event.addData("testFrameworkState", testFrameworkState);
        event.addData("hookState", hookState);
        EventDispatcher
            .getInstance()
            .notifyModuleObservers(
                SdkCliUtils.getHookRegistryKey(testFrameworkState, hookState),
                event
            );
    }

    public static void registerObserver(
        TestFrameworkState testFrameworkState,
        HookState hookState,
        Consumer<Event> observer
    ) {
        EventDispatcher
            .getInstance()
            .registerModuleObserver(
                SdkCliUtils.getHookRegistryKey(testFrameworkState, hookState),
                observer
            );
    }

    public static Object getState(
        TestFrameworkInstance instance,
        String key,
        Object defaultValue
    ) {
        // No null guard here, unlike AutomationFramework.getState; a null instance throws
        // NullPointerException.
        return instance.getData(key, defaultValue);
    }

    public static void setState(
        TestFrameworkInstance instance,
        String key,
        Object value
    ) {
        logger.debug(
            "TestFramework setState: instance={} key={} value={}",
            instance.ref(),
            key,
            value
        );
        // The write happens first, then the context is rebound to the calling thread, so later
        // thread-based lookups find this instance.
        instance.updateData(key, value);
        updateContextOnThreadChange(instance);
    }

    public static boolean hasState(TestFrameworkInstance instance, String key) {
        return instance.checkData(key);
    }

    public static void setInstanceEntries(
        TestFrameworkInstance instance,
        Map<String, Object> entries
    ) {
        logger.debug(
            "TestFramework setInstanceEntries: instance={} entries={}",
            instance.ref(),
            entries.toString()
        );
        instance.updateData(entries);
        updateContextOnThreadChange(instance);
    }

    /**
     * Compares the context's thread and process ids with the caller's. If either differs, both are
     * refreshed so getCurrentTestInstance and getContextInstances match on the new thread.
     */
    private static void updateContextOnThreadChange(
        TestFrameworkInstance instance
    ) {
        int instanceThreadId = instance.getContext().getThreadId();
        int currentThreadId = UtilityMethods.getCurrentThreadId();
        long instanceProcessId = instance.getContext().getProcessId();
        // The current process id is read as an int and widened to long for the comparison.
        long currentProcessId = UtilityMethods.getCurrentProcessId().intValue();
        if (
            instanceThreadId != currentThreadId ||
            instanceProcessId != currentProcessId
        ) {
            logger.debug(
                "Change in the Current Running thread Id from={} to={} & process Id from={} to={}",
                instanceThreadId,
                currentThreadId,
                instanceProcessId,
                currentProcessId
            );
            instance.getContext().updateThreadId();
            instance.getContext().updateProcessId();
        }
    }

    /**
     * Keeps instances sharing the given context's process and thread ids, ordered newest createdAt
     * first. For example, matches created at 10 and 20 come back as [20, 10]. It returns an empty
     * list when none match.
     */
    public static List<TestFrameworkInstance> getContextInstances(
        TrackedContext context
    ) {
        return trackedInstances
            .values()
            .stream()
            .filter(
                instance -> {
                    if (
                        context.getProcessId() ==
                        instance.getContext().getProcessId() &&
                        context.getThreadId() ==
                        instance.getContext().getThreadId()
                    ) return true;
                    else return false;
                }
            )
            .sorted(
                (instance1, instance2) ->
                    instance2.getCreatedAt().compareTo(instance1.getCreatedAt())
            )
            .collect(Collectors.toList());
    }

    public static TestFrameworkInstance getTrackedInstance(Object context) {
        // A null context returns null before any context is built.
        if (context == null) {
            return null;
        }
        TrackedContext trackedContext = TrackedInstance.createContext(context);
        // Builds a TrackedContext from the given object and looks up its id; it returns null when
        // nothing is tracked under that id.
        return trackedInstances.getOrDefault(
            trackedContext.getId(),
            null
        );
    }

    public void updateInstanceState(
        TestFrameworkInstance instance,
        TestFrameworkState testFrameworkState,
        HookState hookState
    ) {
        // The current values are copied into the last-state slots before being overwritten;
        // reversing the order would lose them. For example, current (A, PRE) followed by a call
        // with (B, POST) leaves last = (A, PRE) and current = (B, POST).
        instance.setLastTestState(instance.getCurrentTestState());
        instance.setLastHookState(instance.getCurrentHookState());
        instance.setCurrentTestState(testFrameworkState);
        instance.setCurrentHookState(hookState);
    }
}
