/*
 * Each call makes a new RalriTorNativeWiserModule for the given React context and adds no view
 * managers, so this package brings native functions but no native UI components.
 */
package com.galdetor

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * What a host app lists among its React Native packages so that JavaScript reaches
 * RalriTorNativeWiser.
 */
class RalriTorNativeWiserPackage : ReactPackage {

  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> = listOf(RalriTorNativeWiserModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
