package com.browserstack.percy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Counts the Percy snapshots taken per session name, so that every snapshot gets a unique name.
 */
public class PercyCaptureSession {
    private final Map<String, Integer> snapshotCount = new ConcurrentHashMap<>();

    public String getSnapshotName(String sessionName) {
        return sessionName + "-" + snapshotCount.merge(sessionName, 1, Integer::sum);
    }
}
