/*
 * Two one-way flags: nothing here resets them once set, and a new container starts with both
 * false.
 */
package com.browserstack.utils;

// Accessibility scan state of one cucumber scenario.
public class CucumberContainer {
    private boolean a11yScanStarted;
    private boolean a11yScanCompleted;

    public boolean isA11yScanStarted() {
        return a11yScanStarted;
    }

    public void startA11yScan() {
        a11yScanStarted = true;
    }

    public boolean isA11yScanCompleted() {
        return a11yScanCompleted;
    }

    public void completeA11yScan() {
        a11yScanCompleted = true;
    }
}
