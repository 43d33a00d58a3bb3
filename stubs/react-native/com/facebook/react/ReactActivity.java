// Stand-in for React Native's com.facebook.react.ReactActivity. React Native's JS runtime and bridge
// cannot run on this JVM, so this activity shows no React view: it makes sure the React context
// exists and forwards its lifecycle to it.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base activity of a React Native app: the host of the React context's lifecycle.
 */
public class ReactActivity extends Activity {

    /**
     * Name of the JS component to show; null when the subclass names none.
     */
    protected String getMainComponentName() {
        return null;
    }

    protected ReactNativeHost getReactNativeHost() {
        return ((ReactApplication) getApplication()).getReactNativeHost();
    }

    protected ReactInstanceManager getReactInstanceManager() {
        return getReactNativeHost().getReactInstanceManager();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ReactInstanceManager reactInstanceManager = getReactInstanceManager();
        if (reactInstanceManager.getCurrentReactContext() == null) {
            reactInstanceManager.createReactContextInBackground();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        getReactInstanceManager().onHostResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getReactInstanceManager().onHostPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getReactInstanceManager().onHostDestroy(this);
    }
}
