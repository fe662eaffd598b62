/*
 * Base for both test classes. Before every test it gives every Robolectric MediaPlayer a fixed
 * duration and records each created player, in order, into players. deliver runs onStartCommand on
 * a fresh or given service and then drains the main looper, so posted callbacks have run before
 * any assertion. assertPlaying and assertStopped then check the notification, the players,
 * isRunning and the wake lock together.
 */
package com.zennenor.app

import android.app.NotificationManager
import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.util.DataSource

/** What the tests of both the page's bridge and the service share: the players made, and the service run. */
abstract class PlaybackTest {
    /**
     * Filled by the create listener; players.last() is the newest player and the one assertPlaying
     * checks.
     */
    protected val players = mutableListOf<MediaPlayer>()
    protected val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun knowEveryStream() {
        // Robolectric's shadow needs media info to prepare a source: every stream lasts STREAM_MS
        // and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(STREAM_MS, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
    }

    /** Hands an intent to the service's onStartCommand, as Android does, and lets the main looper run. */
    protected fun deliver(
        intent: Intent?,
        service: ServiceController<AudioForegroundService> =
            Robolectric.buildService(AudioForegroundService::class.java).create(),
    ) = service.also {
        // Passes flags 0 and startId 1 and ignores the returned restart mode.
        it.get().onStartCommand(intent, 0, 1)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The intent that the app last sent to startService, as the system would deliver it. */
    protected fun sentIntent(): Intent? = shadowOf(app).nextStartedService

    protected fun assertPlaying(service: AudioForegroundService, url: String) {
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Zennenor", shadowOf(notification).contentTitle)
        assertEquals("Streaming activ", shadowOf(notification).contentText)
        assertEquals("Stop", notification.actions.single().title)
        val player = shadowOf(players.last())
        assertEquals(DataSource.toDataSource(url), player.dataSource)
        assertEquals(State.STARTED, player.state)
        assertTrue(AudioForegroundService.isRunning)
    }

    protected fun assertStopped(service: ServiceController<AudioForegroundService>) {
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        // No notification may remain posted after stopping.
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager::class.java)).size())
        assertTrue(players.all { shadowOf(it).state == State.END })
        assertFalse(AudioForegroundService.isRunning)
        // Destroying first lets the wake-lock check see a release made during teardown.
        service.destroy()
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    companion object {
        /**
         * Sixty seconds; AudioForegroundServiceTest idles just past this to end a stream.
         */
        const val STREAM_MS = 60_000
    }
}
