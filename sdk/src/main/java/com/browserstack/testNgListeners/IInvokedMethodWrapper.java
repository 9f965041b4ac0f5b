/*
 * Holds a TestNG invoked method, fixed at construction, and returns it unchanged.
 */
package com.browserstack.testNgListeners;

import org.testng.IInvokedMethod;

public class IInvokedMethodWrapper {
    private final IInvokedMethod invokedMethod;

    public IInvokedMethodWrapper(IInvokedMethod invokedMethod) {
        this.invokedMethod = invokedMethod;
    }

    public IInvokedMethod getInvokedMethod() {
        return invokedMethod;
    }
}
