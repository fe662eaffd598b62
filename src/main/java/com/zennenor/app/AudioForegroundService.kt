/*
 * Streams audio from a URL in a foreground service that shows an ongoing notification and can hold
 * a partial wake lock. onStartCommand dispatches on the intent action. A start stores the URL,
 * promotes the service to the foreground, takes the wake lock and builds a new MediaPlayer. A stop
 * tears all of that down and ends the service. startAudio releases any earlier player through
 * stopAudio first, so mediaPlayer holds at most one player. Errors and completion broadcast a
 * stream-stopped intent and release the player, and the companion isRunning flag tracks whether a
 * player is held.
 */
package com.zennenor.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat

/**
 * A foreground service that streams HTTP audio and survives app minimize.
 *
 * - Actions:
 *     - ACTION_START: start streaming (optional: EXTRA_STREAM_URL)
 *     - ACTION_STOP:  stop streaming and remove foreground notification
 */
class AudioForegroundService : Service() {

    companion object {
        const val CHANNEL_ID = "ZennenorAudioChannel"
        const val NOTIFICATION_ID = 1

        const val ACTION_START = "com.zennenor.app.action.START"
        const val ACTION_STOP  = "com.zennenor.app.action.STOP"

        const val EXTRA_STREAM_URL = "extra.stream.url"

        // Default stream URL (can be overridden via startService intent extra)
        const val DEFAULT_STREAM_URL = "https://audio-host.example/stream-url"

        /**
         * Kept in the companion so it can be read without a service instance; only onStartCommand
         * sets it true, and stopAudio, ACTION_STOP and task removal reset it.
         */
        var isRunning = false
    }

    private var mediaPlayer: MediaPlayer? = null
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Remembers the last started URL so an intent with no recognized action, such as a null one,
     * replays it; a newly created instance starts from the default.
     */
    private var currentUrl: String = DEFAULT_STREAM_URL

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Handle actions explicitly
        when (intent?.action) {
            ACTION_START -> {
                // A start with no extra, as sent by a plain startService() from the bridge, plays
                // DEFAULT_STREAM_URL.
                val url = intent.getStringExtra(EXTRA_STREAM_URL) ?: DEFAULT_STREAM_URL
                currentUrl = url
                startForegroundCompat()
                acquireWakeLock()
                startAudio(currentUrl)
                // True only means a player object exists, not that it is prepared or playing; a
                // later error or completion resets it through stopAudio.
                isRunning = mediaPlayer != null
            }
            ACTION_STOP -> {
                stopAudio()
                stopForeground(true)
                stopSelf()
                isRunning = false
                // stopSelf ends the service anyway, so the sticky return value matters only to the
                // system's bookkeeping here.
                return START_STICKY
            }
            else -> {
                // No recognized action: restart playback only if nothing is playing
                if (mediaPlayer == null) {
                    // Unlike ACTION_START, this path does not acquire the wake lock.
                    startForegroundCompat()
                    startAudio(currentUrl)
                    isRunning = mediaPlayer != null
                }
            }
        }
        return START_STICKY
    }

    private fun startAudio(url: String) {
        // Releases any previous player and clears isRunning, so onStartCommand must set the flag
        // again after this returns.
        stopAudio()
        val newPlayer = MediaPlayer()
        mediaPlayer = newPlayer

        try {
            newPlayer.setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build()
            )

            newPlayer.setDataSource(url)
            newPlayer.isLooping = false

            newPlayer.setOnBufferingUpdateListener { _, percent ->
                Log.d("AudioService", "Buffered: $percent%")
            }

            newPlayer.setOnInfoListener { _, what, _ ->
                when (what) {
                    MediaPlayer.MEDIA_INFO_BUFFERING_START -> Log.d("AudioService", "Buffering started")
                    MediaPlayer.MEDIA_INFO_BUFFERING_END   -> Log.d("AudioService", "Buffering ended")
                }
                // Returning false reports the info event as not handled.
                false
            }

            newPlayer.setOnErrorListener { _, what, extra ->
                Log.e("AudioService", "Error MediaPlayer: what=$what extra=$extra")
                notifyStreamStopped()
                stopAudio()
                // Returning true marks the error handled, so MediaPlayer does not also invoke the
                // completion listener.
                true
            }

            newPlayer.setOnCompletionListener {
                Log.d("AudioService", "Stream is done playing!")
                notifyStreamStopped()
                stopAudio()
            }

            newPlayer.setOnPreparedListener {
                // Playback can only begin after asynchronous preparation succeeds; calling start
                // earlier would throw an illegal-state error.
                it.start()
            }

            // Prepare asynchronously so the call doesn't block.
            newPlayer.prepareAsync()

        } catch (e: Exception) {
            Log.e("AudioService", "Error startAudio: ${e.message}")
            // Covers failures while configuring the player, such as setDataSource rejecting the
            // URL, and leaves no player behind.
            notifyStreamStopped()
            stopAudio()
        }
    }

    private fun notifyStreamStopped() {
        sendBroadcast(Intent("com.zennenor.app.STREAM_STOPPED"))
    }

    /**
     * With no player this only clears the field and the flag; the release is attempted even when
     * stopping fails.
     */
    private fun stopAudio() {
        mediaPlayer?.run {
            try {
                if (isPlaying) stop()
            } catch (e: IllegalStateException) {
                Log.w("AudioService", "Can no stop the player: ${e.message}")
            }
            try {
                release()
            } catch (e: Exception) {
                Log.w("AudioService", "Can not release the player: ${e.message}")
            }
        }
        mediaPlayer = null
        isRunning = false
    }

    private fun startForegroundCompat() {
        // The fixed notification id means repeated starts replace the same notification rather
        // than adding new ones.
        startForeground(NOTIFICATION_ID, buildNotification())
    }

    private fun buildNotification(): Notification {
        val stopIntent = Intent(this, AudioForegroundService::class.java).apply {
            action = ACTION_STOP
        }
        // Tapping Stop delivers ACTION_STOP back to onStartCommand; request code 0 with
        // FLAG_UPDATE_CURRENT reuses a single PendingIntent.
        val stopPendingIntent = PendingIntent.getService(
            this, 0, stopIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Zennenor")
            .setContentText("Streaming activ")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)         // keep it ongoing while foreground
            .addAction(0, "Stop", stopPendingIntent)
            .build()
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26; on older versions NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NotificationManager::class.java)
            val ch = NotificationChannel(
                CHANNEL_ID,
                "Zennenor Audio",
                NotificationManager.IMPORTANCE_LOW // low importance avoids heads-up but still shows
            )
            nm.createNotificationChannel(ch)
        }
    }

    override fun onDestroy() {
        stopAudio()
        releaseWakeLock()
        super.onDestroy()
    }

    private fun acquireWakeLock() {
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = wakeLock ?: pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Zennenor::AudioLock")
        // Without reference counting, several ACTION_START acquisitions are undone by the single
        // release in onDestroy.
        wakeLock?.setReferenceCounted(false)
        wakeLock?.acquire()
    }

    private fun releaseWakeLock() {
        wakeLock?.release()
        wakeLock = null
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * When the user swipes the app from the recents, this method is called.
     * We use this opportunity to clean up the resources we're using, such as the notification.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        // Swiping the task away runs the same teardown as ACTION_STOP.
        stopAudio()
        stopForeground(true)
        stopSelf()
        isRunning = false
        super.onTaskRemoved(rootIntent)
    }

}
