// Stand-in for React Native's com.facebook.react.uimanager.ViewManager: only named by
// ReactPackage.createViewManagers; this project has no native views.
package com.facebook.react.uimanager;

import android.view.View;

public abstract class ViewManager<T extends View, C> {
}
