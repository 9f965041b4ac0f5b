package com.browserstack.v2.module;

import browserstack.shaded.jackson.core.type.TypeReference;

import java.util.Map;

// The type WebdriverModule reads the CLI's driver capabilities into.
public class WebdriverModuleClosure extends TypeReference<Map<String, Object>> {
    final WebdriverModule outer;

    public WebdriverModuleClosure(WebdriverModule outer) {
        this.outer = outer;
    }
}
