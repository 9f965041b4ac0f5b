/*
 * Gives each tracked object an identity context, the running platform index and a mutable
 * key-value map that framework modules share. The map starts with the session's BrowserStack
 * automation flag, and that flag decides under which key setDriver and getDriver keep the driver
 * object.
 */
package com.browserstack.v2.instance;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.SdkCLI;
import com.browserstack.v2.module.WebdriverModule;

import java.util.HashMap;
import java.util.Map;

public class TrackedInstance {
    private final TrackedContext context;
    private int platformIndex;
    private Map<String, Object> data;

    private static final Logger logger = BrowserstackLoggerFactory.getLogger(TrackedInstance.class);

    public TrackedInstance(TrackedContext context) {
        this.context = context;
        String platformIndexStr = String.valueOf(UtilityMethods.getRunningPlatformIndex());
        // An empty string form falls back to index 0; any other value must parse as an int, or the
        // constructor throws NumberFormatException.
        this.platformIndex = UtilityMethods.isNullOrEmpty(platformIndexStr) ? 0 : Integer.parseInt(platformIndexStr);
        this.data = new HashMap<>();
        // The flag is read once from the SdkCLI singleton at construction, so later changes there
        // reach this instance only if updateData overwrites this key.
        this.data.put("isBrowserstackAutomationSession", SdkCLI.getInstance().getIsBrowserstackAutomateSession());
    }

    public Boolean isAutomationSession() {
        return (Boolean) this.data.get("isBrowserstackAutomationSession");
    }

    public int ref() {
        return this.context.getId();
    }

    public TrackedContext getContext() {
        return this.context;
    }

    /**
     * Both data getters return the live map, so writes made through it change this instance's data
     * directly.
     */
    public Map<String, Object> getAllData() {
        return data;
    }


    public Map<String, Object> getData() {
        return data;
    }

    /**
     * The key follows the current flag value, and getDriver must see the same value, or it looks
     * under the other key and returns null.
     */
    public void setDriver(Object driverObject) {

        if (this.isAutomationSession()) {
            this.data.put(WebdriverModule.KEY_AUTOMATION_SESSIONS, driverObject);
        } else {
            this.data.put(WebdriverModule.KEY_NON_BROWSERSTACK_AUTOMATION_SESSIONS, driverObject);
        }
    }

    public Object getDriver() {
        if (this.isAutomationSession()) {
            return this.data.getOrDefault(WebdriverModule.KEY_AUTOMATION_SESSIONS, null);
        } else {
            return this.data.getOrDefault(WebdriverModule.KEY_NON_BROWSERSTACK_AUTOMATION_SESSIONS, null);
        }
    }

    public Object getData(String key, Object defaultValue) {
        return data.getOrDefault(key, defaultValue);
    }

    public void updateData(Map<String, Object> newData) {
        this.data.putAll(newData);
    }

    public void updateData(String key, Object value) {
        this.data.put(key, value);
    }

    public boolean checkData(String key) {
        return this.data.containsKey(key);
    }

    public int getPlatformIndex() {
        return platformIndex;
    }

    /**
     * Identity comes from the object's hashCode, paired with the current thread id, process id and
     * class name.
     */
    public static TrackedContext createContext(Object obj) {
        return new TrackedContext(obj.hashCode(), UtilityMethods.getCurrentThreadId(), UtilityMethods.getCurrentProcessId().intValue(), obj.getClass().getName());
    }
}
