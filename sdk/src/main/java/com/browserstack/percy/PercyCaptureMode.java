/*
 * Automatic Percy capture modes, parsed case-insensitively from a setting.
 */
package com.browserstack.percy;

/**
 * When Percy snapshots are taken automatically (browserstack.yml `percyCaptureMode`).
 */
public enum PercyCaptureMode {
    AUTO,
    CLICK,
    SCREENSHOT,
    TESTCASE,
    MANUAL;

    public static PercyCaptureMode fromString(String mode) {
        for (PercyCaptureMode captureMode : values()) {
            if (captureMode.name().equalsIgnoreCase(mode)) {
                return captureMode;
            }
        }
        // A null or unknown name falls back to AUTO, e.g. "click" gives CLICK but "clicks" gives
        // AUTO.
        return AUTO;
    }
}
