/*
 * Builds the app's single screen: a JavaScript-enabled WebView that loads the site and registers
 * an AudioBridge, so page scripts can start, switch and stop playback.
 */
package com.zennenor.app

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * The launcher activity: shows the site in a WebView whose pages reach the player through the
 * "AudioBridge" JavaScript interface.
 */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        // A plain client keeps the site's links inside the WebView.
        webView.webViewClient = WebViewClient()
        // Page scripts and MainActivityTest both reach the bridge by this exact name.
        webView.addJavascriptInterface(AudioBridge(this), "AudioBridge")
        webView.loadUrl("https://audio-host.example/")
        setContentView(webView)
    }
}
