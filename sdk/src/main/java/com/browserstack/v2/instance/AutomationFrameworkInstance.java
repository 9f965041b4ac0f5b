/*
 * Holds one tracked automation framework's name, version and current lifecycle state in public
 * fields that callers read and reassign directly, with identity and shared data inherited from
 * TrackedInstance.
 */
package com.browserstack.v2.instance;

import com.browserstack.v2.framework.state.AutomationFrameworkState;

public class AutomationFrameworkInstance extends TrackedInstance {
    public String frameworkName;
    public String frameworkVersion;
    public AutomationFrameworkState state;

    public AutomationFrameworkInstance(TrackedContext context, String frameworkName, String frameworkVersion, AutomationFrameworkState state) {
        super(context);
        this.frameworkName = frameworkName;
        this.frameworkVersion = frameworkVersion;
        this.state = state;
    }
}
