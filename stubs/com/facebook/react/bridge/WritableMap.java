// Stand-in for React Native's com.facebook.react.bridge.WritableMap: an event's parameters.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

public interface WritableMap extends ReadableMap {

    void putBoolean(String key, boolean value);

    void putInt(String key, int value);

    void putString(String key, @Nullable String value);
}
