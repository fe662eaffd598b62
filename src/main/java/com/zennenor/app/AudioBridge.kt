package com.zennenor.app

import android.content.Context
import android.content.Intent
import android.util.Log
import android.webkit.JavascriptInterface

class AudioBridge(private val context: Context) {

    /**
     * This method is called from JavaScript to initiate the streaming of audio.
     */
    @JavascriptInterface
    fun startService() {
        Log.d("AudioBridge", "startService() called from JS")
        val intent = Intent(context, AudioForegroundService::class.java)
        intent.action = AudioForegroundService.ACTION_START
        // With no stream extra, the service falls back to its default URL.
        context.startService(intent)
    }

    /**
     * This method is called from JavaScript to stop the streaming of audio.
     */
    @JavascriptInterface
    fun stopService() {
        Log.d("AudioBridge", "stopService() called from JS")
        val intent = Intent(context, AudioForegroundService::class.java)
        intent.action = AudioForegroundService.ACTION_STOP
        // Stop is sent through startService so that onStartCommand receives ACTION_STOP.
        context.startService(intent)
    }

    /**
     * This method is called from JavaScript to initiate the streaming of audio.
     * @param currentUrl the current url of the channel
     */
    @JavascriptInterface
    fun playFromUrl(currentUrl: String) {
        Log.d("AudioBridge", "playFromUrl: $currentUrl")
        // The channel is the path segment that follows "vs"
        val parts = currentUrl.split("/")
        val vsIndex = parts.indexOf("vs")
        if (vsIndex != -1 && vsIndex + 1 < parts.size) {
            val channelName = parts[vsIndex + 1]
            // The random page is checked first. A URL naming neither page starts nothing.
            val playType = when {
                "_play_random.php" in currentUrl -> "random"
                "_play_sorted.php" in currentUrl -> "sorted"
                else -> {
                    Log.d("AudioBridge", "Tipul de redare nu e recunoscut")
                    return
                }
            }

            // Construim URL-ul final pentru MediaPlayer
            val streamUrl = "https://audio-host.example/vs/$channelName/_$playType.mp3?param=${System.currentTimeMillis()}"
            // The millisecond query parameter makes every generated stream URL distinct.
            Log.d("AudioBridge", "Stream URL generat: $streamUrl")

            // Pornim serviciul cu acest URL
            val intent = Intent(context, AudioForegroundService::class.java)
            intent.action = AudioForegroundService.ACTION_START
            intent.putExtra(AudioForegroundService.EXTRA_STREAM_URL, streamUrl)
            context.startService(intent)
            return
        }
        Log.d("AudioBridge", "URL nu conține /vs/ sau canalul e invalid")
    }
}
