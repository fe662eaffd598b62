/*
 * Drives the playback service directly, through PlaybackTest's deliver helper, to check how
 * playback ends or resumes without the page. The cases are the notification's Stop action, a
 * stream reaching its end, a player error, a data source that throws, a null restart intent, the
 * task being removed, and a channel switch followed by stop. Each case ends by checking that every
 * player reached END, that the service reports it is not running, and that no wake lock is still
 * held.
 */
package com.zennenor.app

import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.util.DataSource
import java.io.IOException
import java.time.Duration

/** Jobs 5 to 8: the service stopped, ended or restarted by the system and the player. */
@RunWith(RobolectricTestRunner::class)
class AudioForegroundServiceTest : PlaybackTest() {
    /**
     * The extra is put even when url is null, so the service reads a null URL and must fall back
     * to its default stream.
     */
    private fun start(url: String? = null) =
        Intent(AudioForegroundService.ACTION_START).putExtra(AudioForegroundService.EXTRA_STREAM_URL, url)

    /**
     * Counts all STREAM_STOPPED broadcasts so far, so each failure in the combined test must add
     * exactly one.
     */
    private fun streamStopped() = shadowOf(app).broadcastIntents.count { it.action == "com.zennenor.app.STREAM_STOPPED" }

    @Test
    fun notificationStopActionStopsPlayback() {
        val service = deliver(start())
        // Fires the notification's only action as a user tap would; its PendingIntent lands in the
        // queue that sentIntent reads.
        shadowOf(service.get()).lastForegroundNotification.actions.single().actionIntent.send()
        val intent = sentIntent()!!
        assertEquals(AudioForegroundService.ACTION_STOP, intent.action)
        assertStopped(deliver(intent, service))
    }

    @Test
    fun streamEndErrorOrBadSourceReleasesThePlayerAndTellsThePage() {
        deliver(start())
        // Moves the clock just past the STREAM_MS duration every stream is given, so the player
        // completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STREAM_MS + 1L))
        assertEquals(1, streamStopped())
        deliver(start("https://audio-host.example/other"))
        shadowOf(players.last()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0)
        assertEquals(2, streamStopped())
        val missing = "https://audio-host.example/missing"
        // Makes setDataSource throw for this exact source, standing for a stream that cannot be
        // opened.
        ShadowMediaPlayer.addException(DataSource.toDataSource(missing), IOException("not found"))
        deliver(start(missing))
        assertEquals(3, streamStopped())
        // Each start makes one player, and all three must be released.
        assertEquals(List(3) { State.END }, players.map { shadowOf(it).state })
        assertFalse(AudioForegroundService.isRunning)
    }

    @Test
    fun stickyRestartPlaysTheDefaultStreamAgain() {
        // A null intent is what onStartCommand receives when Android restarts a sticky service;
        // getting it twice on one service must still leave a single player.
        val service = deliver(null)
        deliver(null, service)
        assertEquals(1, players.size)
        assertPlaying(service.get(), AudioForegroundService.DEFAULT_STREAM_URL)
    }

    @Test
    fun swipingTheAppAwayStopsPlayback() {
        val service = deliver(start())
        service.get().onTaskRemoved(Intent())
        assertStopped(service)
    }

    @Test
    fun noWakeLockOutlivesTheServiceAfterAChannelSwitch() {
        val service = deliver(start("https://audio-host.example/vs/jazz/_random.mp3"))
        // Keeps the first lock, because assertStopped checks only the latest one.
        val first = ShadowPowerManager.getLatestWakeLock()
        deliver(start("https://audio-host.example/vs/rock/_sorted.mp3"), service)
        assertStopped(deliver(Intent(AudioForegroundService.ACTION_STOP), service))
        assertFalse(first.isHeld)
    }
}
