/*
 * Records where a test framework is now and where it last was in its test and hook lifecycles, on
 * top of the shared tracking data from TrackedInstance. Callers move between states only through
 * the setters, and nothing here copies a current state into a last state, so keeping that order is
 * up to them.
 */
package com.browserstack.v2.instance;

import com.browserstack.v2.framework.state.HookState;
import com.browserstack.v2.framework.state.TestFrameworkState;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

public class TestFrameworkInstance extends TrackedInstance {
    private TestFrameworkState currentTestState;
    private HookState currentHookState;
    private TestFrameworkState lastTestState;
    private HookState lastHookState;
    private LocalDateTime createdAt;

    public TestFrameworkInstance(TrackedContext context, List<String> args, Map<String, String> init,
                                 TestFrameworkState currentTestState, HookState currentHookState) {

        super(context);
        this.currentTestState = currentTestState;
        this.currentHookState = currentHookState;
        // Last states start at NONE, so a new instance reads as having no earlier test or hook
        // step.
        lastTestState = TestFrameworkState.NONE;
        lastHookState = HookState.NONE;
        // Creation time is read once from the local clock, without a zone, and has no setter.
        createdAt = LocalDateTime.now();
    }

    public TestFrameworkState getCurrentTestState() {
        return currentTestState;
    }

    public void setCurrentTestState(TestFrameworkState currentTestState) {
        this.currentTestState = currentTestState;
    }

    public HookState getCurrentHookState() {
        return currentHookState;
    }

    public void setCurrentHookState(HookState currentHookState) {
        this.currentHookState = currentHookState;
    }

    public TestFrameworkState getLastTestState() {
        return lastTestState;
    }

    public void setLastTestState(TestFrameworkState lastTestState) {
        this.lastTestState = lastTestState;
    }

    public HookState getLastHookState() {
        return lastHookState;
    }

    public void setLastHookState(HookState lastHookState) {
        this.lastHookState = lastHookState;
    }

    // Getter
    public LocalDateTime getCreatedAt() {
        return createdAt;
    }
}
