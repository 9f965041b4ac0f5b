/*
 * String keys for a tracked driver's stored data, plus the name of the script-execution command,
 * which is a command name rather than a state key.
 */
package com.browserstack.v2.framework.constants;

// Keys of a driver's state (AutomationFramework.getState/setState).
public class AutomationFrameworkConstants {
    public static final String COMMAND_W3C_EXECUTE_SCRIPT = "execute";
    public static final String KEY_HUB_URL = "hub_url";
    public static final String KEY_IS_BROWSERSTACK_HUB = "is_browserstack_hub";
    public static final String KEY_FRAMEWORK_SESSION_ID = "framework_session_id";
    public static final String KEY_CAPABILITIES = "capabilities";
}
