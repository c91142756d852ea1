package com.ralsavel.guardian

import android.webkit.WebView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app under Robolectric, the Android host here, and prints what the screen shows.
 * Not part of the test run: `mvn test -Dtest=StartApp` (see README).
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("Page: " + shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        println("Shield pill: " + activity.findViewById<TextView>(R.id.tvPillText).text)
    }
}
