package com.browserstack.testOps;

// Build hashed id and JWT of the TestHub build; the legacy listeners send nothing without them.
public class Config {
    private static Config instance;

    private String buildHashedId;
    private String authToken;

    private Config() {
    }

    public static synchronized Config getInstance() {
        if (instance == null) {
            instance = new Config();
        }
        return instance;
    }

    // Also published as the settings the accessibility code reads (BROWSERSTACK_TESTHUB_UUID / _JWT).
    public void setBuildHashedId(String buildHashedId) {
        this.buildHashedId = buildHashedId;
        System.setProperty("BROWSERSTACK_TESTHUB_UUID", buildHashedId);
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
        System.setProperty("BROWSERSTACK_TESTHUB_JWT", authToken);
    }

    public String getAuthToken() {
        return authToken;
    }

    public boolean isBuildAndAuthPresent() {
        return buildHashedId != null && authToken != null;
    }
}
