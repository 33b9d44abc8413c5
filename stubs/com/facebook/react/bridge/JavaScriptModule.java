// Stand-in for React Native's com.facebook.react.bridge.JavaScriptModule: a JavaScript-side
// interface that native code calls through ReactContext.getJSModule.
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
