// Stand-in for React Native's com.facebook.react.module.model.ReactModuleInfoProvider. React
// Native's JS runtime and bridge cannot run on this JVM, so this is a plain single-method interface
// (Kotlin callers build it from a lambda).
package com.facebook.react.module.model;

import java.util.Map;

/**
 * Lists a package's modules, keyed by module name.
 */
public interface ReactModuleInfoProvider {
    Map<String, ReactModuleInfo> getReactModuleInfos();
}
