/*
 * Checks the SmartlookAnalyticsPackage registered with the React instance manager. It supplies its
 * module by name and returns null for any other name. It reports module info under that same name.
 * It provides the only view manager name the instance manager lists.
 */
package com.cydario.cydario

import com.cyvazo.reactnative.SmartlookAnalyticsModule
import com.cyvazo.reactnative.SmartlookAnalyticsPackage
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SmartlookPackageTest {

    @Test
    fun packageSuppliesItsModuleAndViewManagerByName() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val instanceManager = (RuntimeEnvironment.getApplication() as MainApplication).reactNativeHost.reactInstanceManager
        val context = MainApplication.getCurrentReactContext() as ReactApplicationContext
        // single() fails if the package is missing or registered twice.
        val smartlook = instanceManager.packages.filterIsInstance<SmartlookAnalyticsPackage>().single()

        assertTrue(context.getNativeModule("SmartlookAnalytics") is SmartlookAnalyticsModule)
        // getModule returns null for a name it does not provide.
        assertNull(smartlook.getModule("x", context))
        assertEquals("SmartlookAnalytics", smartlook.reactModuleInfoProvider.reactModuleInfos["SmartlookAnalytics"]?.name())
        // The list holds exactly one name, so no other package contributes a view manager.
        assertEquals(listOf("SmartlookSensitiveView"), instanceManager.viewManagerNames)
    }
}
