package com.telnedex.app

import android.content.ComponentName
import android.content.pm.PackageManager
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

// Programmatically swaps the launcher icon between the Telnedex logo and a Calculator icon
// by enabling/disabling <activity-alias> entries with PackageManager.setComponentEnabledSetting().
@CapacitorPlugin(name = "DisguiseIcon")
class DisguiseIcon : Plugin() {

    /**
     * Expands a short alias name to a fully qualified component in this package, e.g.
     * "CalculatorAlias" becomes "com.telnedex.app.CalculatorAlias".
     */
    private fun alias(name: String): ComponentName = ComponentName(context, "com.telnedex.app.$name")

    private fun isCalculatorEnabled(): Boolean {
        val pm = context.packageManager
        // Only an explicit ENABLED setting counts. The default state, reported before any change,
        // reads as false, so a fresh install reports the normal icon.
        return pm.getComponentEnabledSetting(alias("CalculatorAlias")) ==
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED
    }

    @PluginMethod
    fun isCalculator(call: PluginCall) {
        call.resolve(JSObject().put("enabled", isCalculatorEnabled()))
    }

    @PluginMethod
    fun setCalculator(call: PluginCall) {
        // A missing "enabled" value means false, which switches back to the default alias.
        val enabled = call.getBoolean("enabled", false) ?: false
        if (enabled == isCalculatorEnabled()) {
            call.resolve()
            return
        }
        val pm = context.packageManager
        val calc = alias("CalculatorAlias")
        val def = alias("DefaultAlias")
        // Enable the target alias first, then disable the other, so there's never a moment with none.
        val on = if (enabled) calc else def
        val off = if (enabled) def else calc
        // DONT_KILL_APP keeps the running process alive across both component changes.
        pm.setComponentEnabledSetting(on, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
        pm.setComponentEnabledSetting(off, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
        call.resolve()
    }
}
