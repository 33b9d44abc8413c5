// Stand-in for React Native's com.facebook.react.bridge.ReactContext. No JavaScript runs here:
// the device event emitter that getJSModule hands out prints each event and keeps it, in order,
// in emittedEvents, where the example and the tests read what JavaScript would receive.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ReactContext extends ContextWrapper {

    /** Each emitted event as its name and its data. */
    public final List<Map.Entry<String, Object>> emittedEvents = Collections.synchronizedList(new ArrayList<>());

    private final RCTDeviceEventEmitter deviceEventEmitter = (eventName, data) -> {
        System.out.println("event " + eventName + " " + data);
        emittedEvents.add(new SimpleImmutableEntry<>(eventName, data));
    };

    public ReactContext(Context base) {
        super(base);
    }

    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        // Any interface but RCTDeviceEventEmitter fails this cast; React Native hands out a proxy
        // for any JavaScript module.
        return jsInterface.cast(deviceEventEmitter);
    }
}
