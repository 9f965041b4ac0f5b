package com.browserstack.v2.module;

// Loaded when browserstack.yml turns on selfHeal.
public class AIModule extends BaseModule {
    public static String MODULE_NAME = AIModule.class.getSimpleName();

    @Override
    public String getModuleName() {
        return MODULE_NAME;
    }
}
