/*
 * The lifecycle steps of a tracked driver: none, creation, command execution and quit.
 */
package com.browserstack.v2.framework.state;

public enum AutomationFrameworkState {
    NONE,
    CREATE,
    EXECUTE,
    QUIT
}
