/*
 * Exercises the EarpieceAudio plugin through a simulated page against Robolectric's AudioManager
 * shadow. Each test builds a fresh activity with the phone's device list installed and sets a
 * route. It then compares the plugin's replies with what the AudioManager actually holds: the
 * communication device, the mode and the audio focus. A route resolves either to a device type
 * name or to a message that names the devices present.
 */
package com.telnedex.app

import android.media.AudioDeviceInfo
import android.media.AudioManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EarpieceAudioTest {
    private lateinit var page: WebPage
    private lateinit var am: AudioManager

    @Before
    fun start() {
        Phone.install()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        page = WebPage(activity)
        am = activity.getSystemService(AudioManager::class.java)
    }

    private fun audio(method: String, options: String = "{}") = page.call("EarpieceAudio", method, options)

    /**
     * Returns the reply's resolvedRoute, which holds the chosen device's type name, such as
     * BUILTIN_SPEAKER, or a failure text when no device fits.
     */
    private fun resolvedRoute(route: String) =
        audio("setRoute", """{"route":"$route"}""").getJSObject("data")!!.getString("resolvedRoute")

    @Test
    fun callRunsOnTheStoredRouteAndEndsClean() {
        assertEquals("BUILTIN_SPEAKER", resolvedRoute("speaker"))
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, am.communicationDevice!!.type)
        // An unknown route fails with success false and leaves the stored route alone, so
        // startCall below still reports speaker.
        val rejected = audio("setRoute", """{"route":"x"}""")
        assertEquals(false, rejected.getBool("success"))
        assertEquals("Invalid route: 'x' (expected 'earpiece' or 'speaker')", rejected.getJSObject("error")!!.getString("message"))

        val started = audio("startCall").getJSObject("data")!!
        assertEquals("MODE_IN_COMMUNICATION", started.getString("mode"))
        assertEquals("speaker", started.getString("route"))
        assertEquals("BUILTIN_SPEAKER", started.getString("resolvedRoute"))
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.mode)
        // Kept so that endCall can be checked to abandon this very request.
        val focus = shadowOf(am).lastAudioFocusRequest.audioFocusRequest
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, focus.focusGain)

        assertEquals("MODE_NORMAL", audio("endCall").getJSObject("data")!!.getString("mode"))
        assertEquals(AudioManager.MODE_NORMAL, am.mode)
        assertNull(am.communicationDevice)
        assertSame(focus, shadowOf(am).lastAbandonedAudioFocusRequest)
    }

    @Test
    fun earpieceRoutePrefersAHeadset() {
        // This replaces the default list, so only the earpiece and a wired headset exist, and the
        // earpiece route picks the headset.
        Phone.setAudioDevices(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_WIRED_HEADSET)
        assertEquals("WIRED_HEADSET", resolvedRoute("earpiece"))
    }

    @Test
    fun speakerRouteWithoutSpeakerNamesWhatIsThere() {
        Phone.setAudioDevices(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
        assertEquals("no_device_for_speaker (available: BUILTIN_EARPIECE)", resolvedRoute("speaker"))
    }
}
