/*
 * Gives each thread its own pair of accessibility scan flags. A thread's Context is created on its
 * first getContext call, and resetContext swaps in a fresh one with both flags false.
 */
package com.browserstack.accessibility;

/**
 * Accessibility scan flags of the test running on the current thread.
 */
public class Context {
    /**
     * withInitial means getContext never returns null, and flags set on one thread are never seen
     * by another.
     */
    private static final ThreadLocal<Context> context = ThreadLocal.withInitial(Context::new);

    private boolean a11yScanStarted = false;
    private boolean shouldScan = false;

    public static Context getContext() {
        return context.get();
    }

    public static void resetContext() {
        context.set(new Context());
    }

    public boolean isA11yScanStarted() {
        return a11yScanStarted;
    }

    public void setA11yScanStarted(boolean started) {
        this.a11yScanStarted = started;
    }

    public boolean shouldScan() {
        return shouldScan;
    }

    public void setShouldScan(boolean shouldScan) {
        this.shouldScan = shouldScan;
    }
}
