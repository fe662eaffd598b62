/*
 * Launches MainActivity through Robolectric, takes its WebView as the content view's first child,
 * and takes the AudioBridge registered on that WebView. The tests then call the bridge's methods
 * as page JavaScript would. Each call's effect is read back as the intent the bridge sent to
 * startService, and that intent is handed to the service to check the player, notification and
 * wake lock.
 */
package com.zennenor.app

import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.ShadowPowerManager

/** Jobs 1 to 4: the app started from its launcher, and the bridge called as the page's JavaScript would. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest : PlaybackTest() {
    /**
     * JUnit makes a new instance for each test method, so every test gets a freshly launched
     * activity, run through create to resume.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
    /**
     * Fails with a cast error if nothing is registered under that name.
     */
    private val bridge = shadowOf(webView).getJavascriptInterface("AudioBridge") as AudioBridge

    @Test
    fun launchShowsTheSiteWithTheBridge() {
        assertEquals("https://audio-host.example/", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertNotNull(shadowOf(webView).webViewClient)
    }

    @Test
    fun startServicePlaysTheDefaultStream() {
        bridge.startService()
        val intent = sentIntent()!!
        assertEquals(AudioForegroundService.ACTION_START, intent.action)
        assertNull(intent.getStringExtra(AudioForegroundService.EXTRA_STREAM_URL))
        // A missing extra must make the service play DEFAULT_STREAM_URL.
        assertPlaying(deliver(intent).get(), AudioForegroundService.DEFAULT_STREAM_URL)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test
    fun playFromUrlPlaysTheChannelInPlaceOfTheLastStream() {
        // One service receives both intents, so the second channel must replace the first player,
        // not play beside it.
        val service = Robolectric.buildService(AudioForegroundService::class.java).create()
        for (page in listOf("random", "sorted")) {
            bridge.playFromUrl("https://audio-host.example/vs/jazz/_play_$page.php")
            val intent = sentIntent()!!
            val url = intent.getStringExtra(AudioForegroundService.EXTRA_STREAM_URL)!!
            // The php play page must map to an mp3 with the same channel and page name plus a
            // numeric param query; the URL doubles as the failure message.
            assertTrue(url, url.matches(Regex("https://audio-host\\.example/vs/jazz/_$page\\.mp3\\?param=\\d+")))
            deliver(intent, service)
            assertPlaying(service.get(), url)
        }
        // The player from the random page must be released once sorted starts.
        assertEquals(State.END, shadowOf(players.first()).state)
    }

    @Test
    fun playFromUrlStartsNothingOffAChannelPage() {
        // A path without vs, a bare vs, and a page that is not a _play_ page must each send no
        // intent at all.
        bridge.playFromUrl("https://audio-host.example/jazz/_play_random.php")
        bridge.playFromUrl("https://audio-host.example/vs")
        bridge.playFromUrl("https://audio-host.example/vs/jazz/index.php")
        assertNull(sentIntent())
    }

    @Test
    fun stopServiceStopsPlayback() {
        bridge.startService()
        val service = deliver(sentIntent())
        bridge.stopService()
        val intent = sentIntent()!!
        assertEquals(AudioForegroundService.ACTION_STOP, intent.action)
        assertStopped(deliver(intent, service))
    }
}
