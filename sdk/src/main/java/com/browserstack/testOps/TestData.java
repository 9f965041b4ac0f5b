package com.browserstack.testOps;

import browserstack.shaded.org.json.simple.JSONObject;

import com.browserstack.testHub.TestHubUtils;
import com.browserstack.utils.CurrentTestMap;

import java.util.List;

// One test's (or hook's) TestHub event payload, keyed by the snake_case field names the collector reads.
public class TestData {
    private final String eventType;
    private final JSONObject data = new JSONObject();

    public TestData(String eventType, String uuid) {
        this.eventType = eventType;
        data.put("uuid", uuid);
        setProductMap();
    }

    public TestData put(String key, Object value) {
        data.put(key, value);
        return this;
    }

    public String getEventType() {
        return eventType;
    }

    public String getUuid() {
        return (String) data.get("uuid");
    }

    public String getName() {
        return (String) data.get("name");
    }

    @SuppressWarnings("unchecked")
    public List<String> getTags() {
        return (List<String>) data.get("tags");
    }

    // Products of the build, with this thread's accessibility decision when one was made.
    public void setProductMap() {
        JSONObject productMap = TestHubUtils.getProductMap();
        String a11y = CurrentTestMap.getA11yProductMap();
        if (a11y != null) {
            productMap.put("accessibility", Boolean.valueOf(a11y));
        }
        data.put("product_map", productMap);
    }

    public JSONObject toJSON() {
        return data;
    }
}
