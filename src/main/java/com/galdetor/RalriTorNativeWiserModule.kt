/*
 * React Native bridge module that only registers itself under the name RalriTorNativeWiser and
 * exposes no methods.
 */
package com.galdetor

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

class RalriTorNativeWiserModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String {
    return "RalriTorNativeWiser"
  }
}
