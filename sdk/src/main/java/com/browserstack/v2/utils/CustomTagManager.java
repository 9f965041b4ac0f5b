package com.browserstack.v2.utils;

import com.browserstack.config.BrowserStackConfig;

import java.util.HashMap;
import java.util.Map;

public class CustomTagManager {
    // the build's custom metadata: browserstack.yml customTag
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getBuildLevelCustomMetadata() {
        Object customTag = BrowserStackConfig.getInstance().getCapabilities().get("customTag");
        return customTag instanceof Map ? new HashMap<>((Map<String, Object>) customTag) : new HashMap<>();
    }
}
