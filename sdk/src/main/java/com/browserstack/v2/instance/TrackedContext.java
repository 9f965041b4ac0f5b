/*
 * Holds a tracked object's identity. The id and class name are fixed at construction, while the
 * thread and process ids can later be re-read from the current thread and process. toString gives
 * a label for logs.
 */
package com.browserstack.v2.instance;

import com.browserstack.utils.UtilityMethods;

// Identity of a tracked object: its id, and the thread and process it runs in.
public class TrackedContext {
    private final int id;
    private int threadId;
    private int processId;
    private final String className;

    /**
     * threadId is unboxed on assignment, so passing null throws NullPointerException.
     */
    public TrackedContext(int id, Integer threadId, int processId, String className) {
        this.id = id;
        this.threadId = threadId;
        this.processId = processId;
        this.className = className;
    }

    public int getId() {
        return id;
    }

    public int getThreadId() {
        return threadId;
    }

    public int getProcessId() {
        return processId;
    }

    public void updateThreadId() {
        this.threadId = UtilityMethods.getCurrentThreadId();
    }

    public void updateProcessId() {
        // The process id is narrowed to int with intValue.
        this.processId = UtilityMethods.getCurrentProcessId().intValue();
    }

    @Override
    public String toString() {
        // For example "MyTest@7[thread=1, process=4242]".
        return className + "@" + id + "[thread=" + threadId + ", process=" + processId + "]";
    }
}
