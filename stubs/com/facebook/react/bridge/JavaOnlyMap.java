// Stand-in for React Native's com.facebook.react.bridge.JavaOnlyMap: a WritableMap held in Java
// alone, with no native peer.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

import java.util.HashMap;

public class JavaOnlyMap implements WritableMap {

    private final HashMap<String, Object> values = new HashMap<>();

    @Override
    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        // Stores an Integer here, unlike React Native's JavaOnlyMap, which stores ints as Double.
        values.put(key, value);
    }

    @Override
    public void putString(String key, @Nullable String value) {
        values.put(key, value);
    }

    @Override
    public HashMap<String, Object> toHashMap() {
        return new HashMap<>(values);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
