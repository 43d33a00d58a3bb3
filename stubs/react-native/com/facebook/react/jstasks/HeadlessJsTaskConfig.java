// Stand-in for React Native's com.facebook.react.jstasks.HeadlessJsTaskConfig. React Native's JS
// runtime and bridge cannot run on this JVM, so this is a plain value class for the task the
// HeadlessJsTaskService stand-in runs.
package com.facebook.react.jstasks;

import com.facebook.react.bridge.WritableMap;

/**
 * A headless JS task: its registered key and its data. The timeout and the foreground flag only
 * matter to a JS runtime, so they are not kept.
 */
public class HeadlessJsTaskConfig {

    private final String taskKey;
    private final WritableMap data;

    public HeadlessJsTaskConfig(String taskKey, WritableMap data, long timeout, boolean allowedInForeground) {
        this.taskKey = taskKey;
        this.data = data;
    }

    public String getTaskKey() {
        return taskKey;
    }

    public WritableMap getData() {
        return data;
    }
}
