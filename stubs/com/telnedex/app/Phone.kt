// Stand-in for what a phone has installed and Robolectric lacks: the WebView package that Capacitor
// checks, and the audio devices for calls: a built-in earpiece and speaker, plus the AudioDeviceInfo
// type numbers listed in the system property phone.audioDevices (e.g. "3" for a wired headset).
package com.telnedex.app

import android.content.pm.PackageInfo
import android.media.AudioDeviceInfo
import android.media.AudioManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowWebView

object Phone {
    fun install() {
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = "124.0.1"
        })
        val extra = System.getProperty("phone.audioDevices", "").split(',').filter { it.isNotBlank() }
        setAudioDevices(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
            *extra.map { it.trim().toInt() }.toIntArray())
    }

    fun setAudioDevices(vararg types: Int) {
        val am = RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java)
        shadowOf(am).setAvailableCommunicationDevices(types.map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() })
    }
}
