/*
 * Returns the build-level custom tags read from the BrowserStack config as a new HashMap that
 * callers may change freely; when there are no tags (null), it returns an empty map.
 */
package com.browserstack.v2.utils;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.utils.ObservabilityUtilityMethods;

import java.util.HashMap;
import java.util.Map;

public class CustomTagManager {
    // the build's custom metadata: browserstack.yml customTag
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getBuildLevelCustomMetadata() {
        Map<String, Object> customTag = ObservabilityUtilityMethods.getCustomTags(BrowserStackConfig.getInstance());
        return customTag == null ? new HashMap<>() : new HashMap<>(customTag);
    }
}
