// Stand-in for React Native's com.facebook.react.module.model.ReactModuleInfo. React Native's JS
// runtime and bridge cannot run on this JVM, so this is a plain value class describing a module
// that a BaseReactPackage lists.
package com.facebook.react.module.model;

/**
 * Describes one native module of a package.
 */
public class ReactModuleInfo {

    private final String name;
    private final String className;

    /**
     * The flags describe how React Native would load the module; the stand-in loads every listed
     * module the same way, so it keeps only the names.
     */
    public ReactModuleInfo(String name, String className, boolean canOverrideExistingModule,
                           boolean needsEagerInit, boolean hasConstants, boolean isCxxModule,
                           boolean isTurboModule) {
        this.name = name;
        this.className = className;
    }

    public String name() {
        return name;
    }

    public String className() {
        return className;
    }
}
