/*
 * Robolectric tests of MainActivity's web shell. The WebView loads the web app from the app's
 * assets under a fixed asset host. A client serves those files, opens other links in the browser
 * and grants the microphone only to that host, and a chrome client handles file picking. The tests
 * also cover the RalsaVelAndroid bridge, back navigation and the shield pill, whose text follows
 * permissions and the guardian_enabled preference each time the activity resumes.
 */
package com.ralsavel.guardian

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Vibrator
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Built but not set up; each test calls setup first.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    /**
     * These getters look up the view on every access, so they always see the activity's current
     * state.
     */
    private val activity: MainActivity get() = controller.get()
    private val webView: WebView get() = activity.findViewById(R.id.webView)
    private val pill: String get() = activity.findViewById<TextView>(R.id.tvPillText).text.toString()
    /**
     * The same preferences file the app reads, so edits here change what the activity and bridge
     * report.
     */
    private fun prefs() = activity.getSharedPreferences("ralsavel_prefs", Context.MODE_PRIVATE)

    /**
     * A minimal GET request the WebViewClient can be handed directly; only the URL matters here.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun opensWebAppAndShowsShieldState() {
        controller.setup()
        assertEquals("https://appassets.androidplatform.net/assets/web/index.html", shadowOf(webView).lastLoadedUrl)
        // With nothing granted, the four required permissions are missing.
        assertEquals("Setup (4)", pill)
        // The start asks for the microphone.
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.RECORD_AUDIO))

        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS)
        ShadowSettings.setCanDrawOverlays(true)
        // The pill is recomputed on resume, so a pause and resume picks up the new grants.
        controller.pause().resume()
        assertEquals("Shield Active", pill)

        prefs().edit().putBoolean("guardian_enabled", false).commit()
        controller.pause().resume()
        assertEquals("Shield Off", pill)
    }

    @Test
    fun servesWebAppFromAssets() {
        controller.setup()
        val client = shadowOf(webView).webViewClient
        // A file under /assets/web/ is served, and its page refers to the bridge name.
        val page = client.shouldInterceptRequest(webView, request("https://appassets.androidplatform.net/assets/web/index.html"))
        assertTrue(page!!.data.reader().readText().contains("RalsaVelAndroid"))
        // A path outside /assets/ is still answered, with a generic binary MIME type.
        val fallback = client.shouldInterceptRequest(webView, request("https://appassets.androidplatform.net/index.html"))
        assertEquals("application/octet-stream", fallback!!.mimeType)
        assertNotNull(fallback.data)
        // An unknown file gives null, leaving the WebView to load it itself.
        assertNull(client.shouldInterceptRequest(webView, request("https://appassets.androidplatform.net/missing.js")))
    }

    @Test
    fun externalLinksOpenInTheBrowser() {
        controller.setup()
        val client = shadowOf(webView).webViewClient
        // Another host goes to the browser via ACTION_VIEW and returns true, so the WebView does
        // not load it.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.com/help"))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://example.com/help", started.dataString)
        // The web app's own host returns false and stays in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://appassets.androidplatform.net/assets/web/index.html"))
    }

    @Test
    fun webPermissionsGrantedOnlyToTheWebApp() {
        controller.setup()
        var answer = ""
        // The fake request records which answer it got, so answer holds the last call's result.
        fun ask(origin: String) = shadowOf(webView).webChromeClient.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(origin)
            override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<String>) { answer = "granted" }
            override fun deny() { answer = "denied" }
        })
        // Microphone capture is granted for the web app's origin.
        ask("https://appassets.androidplatform.net/")
        assertEquals("granted", answer)
        // Any other origin is denied.
        ask("https://example.com/")
        assertEquals("denied", answer)
    }

    @Test
    fun fileChooserHandsBackThePickedFileOrNothing() {
        controller.setup()
        // Records each callback value, null included, in call order.
        val picked = mutableListOf<Array<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { picked.add(it) }
        val chrome = shadowOf(webView).webChromeClient
        val file = Uri.parse("content://media/photo.png")

        // The chooser opens a GET_CONTENT activity for result and reports that it handled the
        // request.
        assertTrue(chrome.onShowFileChooser(webView, callback, null))
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.action)
        // The picked Uri comes back as a one-element array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(file))
        assertArrayEquals(arrayOf(file), picked[0])

        chrome.onShowFileChooser(webView, callback, null)
        // A cancelled pick hands null to the callback.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(picked[1])
    }

    @Test
    fun bridgeAnswersThePage() {
        controller.setup()
        // The bridge is registered under the name the page looks for.
        val bridge = shadowOf(webView).getJavascriptInterface("RalsaVelAndroid") as MainActivity.AndroidWebInterface
        assertTrue(bridge.isNativeApp())
        assertTrue(bridge.isGuardianEnabled())
        // With nothing saved, the default address is reported.
        assertEquals(GuardianApi.DEFAULT_SERVER, bridge.getServerUrl())
        prefs().edit().putBoolean("guardian_enabled", false).putString("server_url", "http://backend.test:8000/").commit()
        assertFalse(bridge.isGuardianEnabled())
        // A stored trailing slash is dropped.
        assertEquals("http://backend.test:8000", bridge.getServerUrl())
        // Vibrates the device at once.
        bridge.triggerVibration(200)
        assertTrue(shadowOf(activity.getSystemService(Vibrator::class.java)).isVibrating)
    }

    @Test
    fun backGoesBackInTheWebAppElseLeaves() {
        controller.setup()
        // Back first steps back in the WebView's history.
        shadowOf(webView).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(webView).setCanGoBack(false)
        // With no history left, the activity finishes.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
