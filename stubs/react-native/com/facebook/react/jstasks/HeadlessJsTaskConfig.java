// Stand-in for React Native's com.facebook.react.jstasks.HeadlessJsTaskConfig. React Native's JS
// runtime and bridge cannot run on this JVM, so this is a plain value class for the task the
// HeadlessJsTaskService stand-in runs.
package com.facebook.react.jstasks;

import com.facebook.react.bridge.WritableMap;

/**
 * A headless JS task: its registered key, its data, its timeout in ms (0 for none) and whether it
 * may run while the app is in the foreground.
 */
public class HeadlessJsTaskConfig {

    private final String taskKey;
    private final WritableMap data;
    private final long timeout;
    private final boolean allowedInForeground;

    public HeadlessJsTaskConfig(String taskKey, WritableMap data, long timeout, boolean allowedInForeground) {
        this.taskKey = taskKey;
        this.data = data;
        this.timeout = timeout;
        this.allowedInForeground = allowedInForeground;
    }

    public String getTaskKey() {
        return taskKey;
    }

    public WritableMap getData() {
        return data;
    }

    public long getTimeout() {
        return timeout;
    }

    public boolean isAllowedInForeground() {
        return allowedInForeground;
    }
}
