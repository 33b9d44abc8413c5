// Stand-in for React Native's com.facebook.react.bridge.Arguments: its maps are JavaOnlyMaps, as
// React Native's own are where no native bridge is loaded.
package com.facebook.react.bridge;

public class Arguments {

    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }
}
