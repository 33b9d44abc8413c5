// Stand-in for React Native's com.facebook.react.bridge.Promise: how a module method answers
// JavaScript.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

public interface Promise {

    void resolve(@Nullable Object value);

    void reject(Throwable throwable);
}
