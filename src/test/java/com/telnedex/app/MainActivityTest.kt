/*
 * Checks what MainActivity sets up when it starts under Robolectric: a secure window, a permission
 * request for microphone and camera, and a high-importance message channel with vibration and
 * sound. The second test grants both permissions first and expects no request at all.
 */
package com.telnedex.app

import android.Manifest
import android.app.NotificationManager
import android.view.WindowManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val capture = arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)

    /**
     * Runs before each test so that Capacitor finds a WebView package when the activity is built.
     */
    @Before
    fun phone() = Phone.install()

    @Test
    fun startSecuresTheWindowAsksForCaptureAndCreatesTheMessageChannel() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // FLAG_SECURE keeps the window's content out of screenshots and off non-secure displays.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(capture, request.requestedPermissions)
        assertEquals(4201, request.requestCode)
        val channel = activity.getSystemService(NotificationManager::class.java)
            .getNotificationChannel(MainActivity.MESSAGE_CHANNEL_ID)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
        assertTrue(channel.shouldVibrate())
        assertNotNull(channel.sound)
    }

    @Test
    fun startAsksNothingWhenCaptureIsGranted() {
        // The grant has to come before the activity is built, because the request is made during
        // setup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*capture)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNull(shadowOf(activity).lastRequestedPermission)
    }
}
