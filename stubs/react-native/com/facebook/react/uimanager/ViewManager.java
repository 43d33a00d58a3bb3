// Stand-in for React Native's com.facebook.react.uimanager.ViewManager. React Native's JS runtime
// and bridge cannot run on this JVM and no React views are shown, so a view manager here has only
// its name.
package com.facebook.react.uimanager;

import android.view.View;

/**
 * Manages one kind of native view, known to JS by getName().
 *
 * @param <T> the view type
 * @param <C> the shadow node type
 */
public abstract class ViewManager<T extends View, C> {
    public abstract String getName();
}
