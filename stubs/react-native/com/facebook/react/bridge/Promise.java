// Stand-in for React Native's com.facebook.react.bridge.Promise. React Native's JS runtime and bridge
// cannot run on this JVM, so this is a plain interface; whoever calls a module method supplies it.
package com.facebook.react.bridge;

/**
 * Settles a JS promise with a value or an error.
 */
public interface Promise {
    void resolve(Object value);

    void reject(String code, Throwable throwable);

    void reject(Throwable throwable);
}
