/*
 * Hook states NONE, PRE and POST, paired with a framework state.
 */
package com.browserstack.v2.framework.state;

public enum HookState {
    NONE,
    PRE,
    POST
}
