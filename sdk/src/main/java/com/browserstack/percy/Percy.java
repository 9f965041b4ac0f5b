/*
 * Static table from capture mode to the WebDriver command names that trigger an automatic
 * snapshot, filled once at class load.
 */
package com.browserstack.percy;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The WebDriver commands before which each capture mode takes a Percy snapshot.
 */
public class Percy {
    /**
     * TESTCASE and MANUAL have no entry, so looking them up returns null.
     */
    public static final Map<PercyCaptureMode, List<String>> elementTransforms = new EnumMap<>(PercyCaptureMode.class);

    static {
        elementTransforms.put(PercyCaptureMode.AUTO, Arrays.asList("get", "clickElement", "sendKeysToElement", "submitElement"));
        elementTransforms.put(PercyCaptureMode.CLICK, Collections.singletonList("clickElement"));
        elementTransforms.put(PercyCaptureMode.SCREENSHOT, Arrays.asList("screenshot", "elementScreenshot"));
    }
}
