/*
 * Controls call audio for the web layer. startCall puts AudioManager into communication mode,
 * takes transient focus and applies the stored route. setRoute checks the route, saves it and
 * applies it at once. endCall clears the device, returns to normal mode and gives up focus.
 * currentRoute and focusRequest are shared between calls, and setRoute may run before startCall
 * because its choice is kept.
 */
package com.telnedex.app

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "EarpieceAudio")
class EarpieceAudio : Plugin() {

    /**
     * Kept so abandonFocus releases the same request that requestFocus registered; it is null when
     * no focus is held.
     */
    private var focusRequest: AudioFocusRequest? = null

    // Last requested route; startCall applies it.
    private var currentRoute: String = "earpiece"

    private fun getAudioManager(): AudioManager =
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    @PluginMethod
    fun startCall(call: PluginCall) {
        val am = getAudioManager()
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        requestFocus(am)
        val resolved = applyRoute(am, currentRoute)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            @Suppress("DEPRECATION")
            am.isSpeakerphoneOn = (currentRoute == "speaker")
        }
        val ret = JSObject()
        ret.put("mode", "MODE_IN_COMMUNICATION")
        ret.put("resolvedRoute", resolved)
        ret.put("route", currentRoute)
        call.resolve(ret)
    }

    // Default 'earpiece': leave the call output on the quiet built-in earpiece (or a headset).
    // 'speaker': push the call output to the loudspeaker (hands-free). On Android 12+ the device
    // is chosen explicitly by TYPE_* via AudioManager.setCommunicationDevice; older Android uses
    // the deprecated isSpeakerphoneOn toggle.
    @PluginMethod
    fun setRoute(call: PluginCall) {
        val route = call.getString("route")
        // Null or any other string is rejected and currentRoute stays unchanged; the comparison is
        // case-sensitive, so "Speaker" fails.
        if (route == null || (route != "earpiece" && route != "speaker")) {
            call.reject("Invalid route: '$route' (expected 'earpiece' or 'speaker')")
            return
        }
        // Stored before applying, so a later startCall reuses it even when no matching device
        // exists right now.
        currentRoute = route
        val am = getAudioManager()
        // Communication mode is forced even if startCall never ran, but focus is only requested in
        // startCall.
        if (am.mode != AudioManager.MODE_IN_COMMUNICATION) {
            am.mode = AudioManager.MODE_IN_COMMUNICATION
        }
        val resolved = applyRoute(am, route)
        val ret = JSObject()
        ret.put("resolvedRoute", resolved)
        ret.put("route", route)
        call.resolve(ret)
    }

    @PluginMethod
    fun endCall(call: PluginCall) {
        val am = getAudioManager()
        // Device clearing is wrapped so any exception from it still lets the mode reset and the
        // focus release below run.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                am.clearCommunicationDevice()
            } else {
                @Suppress("DEPRECATION")
                am.isSpeakerphoneOn = false
            }
        } catch (e: Exception) {
            // ignore
        }
        am.mode = AudioManager.MODE_NORMAL
        abandonFocus(am)
        val ret = JSObject()
        ret.put("mode", "MODE_NORMAL")
        call.resolve(ret)
    }

    // Apply the requested route. Returns a short human-readable description of what was selected
    // (also surfaced to JS for on-device diagnostics).
    private fun applyRoute(am: AudioManager, route: String): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val devices = am.availableCommunicationDevices
            // For "earpiece", the headset search runs over the whole list first; with devices
            // [BUILTIN_EARPIECE, BLUETOOTH_SCO] it picks BLUETOOTH_SCO.
            val target = if (route == "speaker") {
                devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
            } else {
                // Prefer a wired, Bluetooth SCO or USB headset, then the built-in earpiece.
                devices.firstOrNull {
                    it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                        it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                        it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                        it.type == AudioDeviceInfo.TYPE_USB_HEADSET
                } ?: devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
            }
            if (target != null) {
                val ok = am.setCommunicationDevice(target)
                // On success it returns just the type name, e.g. "BUILTIN_SPEAKER"; when the call
                // returns false, the same name is wrapped in the failure text.
                return if (ok) typeName(target.type) else "setCommunicationDevice_failed(${typeName(target.type)})"
            }
            // With no match, the result lists what was offered, e.g. "no_device_for_speaker
            // (available: WIRED_HEADSET,BLUETOOTH_SCO)".
            val avail = devices.joinToString(",") { typeName(it.type) }
            return "no_device_for_${route} (available: $avail)"
        } else {
            @Suppress("DEPRECATION")
            am.isSpeakerphoneOn = (route == "speaker")
            return if (route == "speaker") "BUILTIN_SPEAKER(legacy)" else "EARPIECE(legacy)"
        }
    }

    /**
     * Types not listed fall back to "TYPE_" plus the raw integer, so any device still gets a
     * label.
     */
    private fun typeName(type: Int): String = when (type) {
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "BUILTIN_EARPIECE"
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "BUILTIN_SPEAKER"
        AudioDeviceInfo.TYPE_WIRED_HEADSET -> "WIRED_HEADSET"
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "WIRED_HEADPHONES"
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "BLUETOOTH_SCO"
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "BLUETOOTH_A2DP"
        AudioDeviceInfo.TYPE_USB_DEVICE -> "USB_DEVICE"
        AudioDeviceInfo.TYPE_USB_HEADSET -> "USB_HEADSET"
        else -> "TYPE_$type"
    }

    private fun requestFocus(am: AudioManager) {
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
        // Transient gain asks other audio to give way only for the call; the listener ignores
        // focus changes, so later loss of focus is not acted on.
        val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(attrs)
            .setOnAudioFocusChangeListener { /* no-op */ }
            .build()
        focusRequest = req
        am.requestAudioFocus(req)
    }

    /**
     * If no request is stored, this only clears the field, so endCall without an earlier startCall
     * releases nothing.
     */
    private fun abandonFocus(am: AudioManager) {
        focusRequest?.let { am.abandonAudioFocusRequest(it) }
        focusRequest = null
    }
}
