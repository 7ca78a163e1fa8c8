/*
 * Checks the DisguiseIcon plugin end to end under Robolectric. A simulated page calls the plugin
 * as the web app would, and the test checks two things: the state the plugin reports, and which
 * alias the package manager lists as the app's launcher entry.
 */
package com.telnedex.app

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DisguiseIconTest {
    @Test
    fun setCalculatorSwapsTheLauncherAlias() {
        Phone.install()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val page = WebPage(activity)
        fun enabled() = page.call("DisguiseIcon", "isCalculator").getJSObject("data")!!.getBoolean("enabled")
        fun launcher() = activity.packageManager.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(activity.packageName), 0
        ).map { it.activityInfo.name }

        assertEquals(false, enabled())
        page.call("DisguiseIcon", "setCalculator", """{"enabled":true}""")
        assertEquals(true, enabled())
        assertEquals(listOf("com.telnedex.app.CalculatorAlias"), launcher())
        // With no options the call sends "{}", and the test expects that to switch the disguise
        // off and bring back the default alias.
        page.call("DisguiseIcon", "setCalculator")
        assertEquals(false, enabled())
        assertEquals(listOf("com.telnedex.app.DefaultAlias"), launcher())
    }
}
