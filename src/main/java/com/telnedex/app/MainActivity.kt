package com.telnedex.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Bundle
import android.view.WindowManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.getcapacitor.BridgeActivity

class MainActivity : BridgeActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Register custom plugins BEFORE super.onCreate() (before the WebView loads JS).
        registerPlugin(EarpieceAudio::class.java)
        registerPlugin(DisguiseIcon::class.java)
        super.onCreate(savedInstanceState)
        // Block screenshots and screen recording globally.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        ensureCapturePermissions()
        createMessageChannel()
    }

    // Request microphone + camera permission up front when not yet granted, so in calls
    // and media capture just works instead of prompting mid-call.
    // Fire-and-forget; the result is not handled here.
    private fun ensureCapturePermissions() {
        val perms = arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        // Only permissions not yet granted are requested. When both are already granted, no dialog
        // is shown.
        val needed = perms.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }
        if (needed.isNotEmpty()) {
            // REQ_CAPTURE comes back in the permission result callback to tell this request apart
            // from others.
            ActivityCompat.requestPermissions(this, needed.toTypedArray(), REQ_CAPTURE)
        }
    }

    // High-importance channel so messages and calls alert with sound (heads-up banner).
    private fun createMessageChannel() {
        // For an existing channel ID, Android keeps the importance and sound from first creation.
        // Running this on every launch leaves an existing channel unchanged, so new sound or
        // importance values need a new ID.
        val channel = NotificationChannel(
            MESSAGE_CHANNEL_ID,
            "Messages",
            NotificationManager.IMPORTANCE_HIGH
        )
        channel.description = "New messages and incoming calls"
        channel.enableVibration(true)
        val sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        channel.setSound(sound, attrs)
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(channel)
    }

    companion object {
        /**
         * Changing this ID creates a separate channel and leaves the old one in the user's
         * notification settings.
         */
        const val MESSAGE_CHANNEL_ID = "telnedex_messages"
        private const val REQ_CAPTURE = 4201
    }
}
