/*
 * Registers a React Native package that builds the SmartlookAnalytics native module on request by
 * name, describes it to the module registry, and supplies one view manager.
 */
package com.cyvazo.reactnative

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider
import com.facebook.react.uimanager.ViewManager

class SmartlookAnalyticsPackage : BaseReactPackage() {

  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? {
    // Only the exact name "SmartlookAnalytics" yields a module; any other name returns null.
    return when (name) {
      "SmartlookAnalytics" -> SmartlookAnalyticsModule(reactContext)
      else -> null
    }
  }

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider {
    return ReactModuleInfoProvider {
      val moduleInfos: MutableMap<String, ReactModuleInfo> = HashMap()
      // Map key and both names must match the string getModule checks, or the listed module is
      // never built.
      moduleInfos["SmartlookAnalytics"] = ReactModuleInfo(
        "SmartlookAnalytics",
        "SmartlookAnalytics",
        false, // canOverrideExistingModule
        false, // needsEagerInit
        true, // hasConstants
        false, // isCxxModule
        false // isTurboModule
      )
      moduleInfos
    }
  }

  @Suppress("DEPRECATION")
  override fun createViewManagers(reactContext: ReactApplicationContext)  = listOf<ViewManager<*, *>>(
    SmartlookSensitiveViewManager(reactContext)
  )
}
