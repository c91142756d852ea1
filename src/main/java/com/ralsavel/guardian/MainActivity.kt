/*
 * Hosts a web app bundled in the APK assets inside a WebView and surrounds it with native
 * controls: a floating pill that shows protection status, and a settings dialog that lists device
 * setup checks. Page requests go through a WebViewAssetLoader, with a fallback that opens files
 * under assets/web directly, and outside http(s) links are handed to other apps. Page scripts
 * reach native code through the AndroidWebInterface bridge, which reads the same shared
 * preferences the dialog writes. Permission prompts, the overlay screen, the role request and the
 * file chooser all report back through onRequestPermissionsResult or onActivityResult, and both of
 * those refresh the pill from SetupChecks.deviceChecks.
 */
package com.ralsavel.guardian

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.webkit.WebViewAssetLoader

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The launcher screen. It hosts the RalsaVel web app inside a WebView and adds a native
 * "Shield Settings" dialog where people toggle RalsaVel on/off, set the server URL, and
 * fix missing permissions.
 *
 * This activity also asks for the call monitoring permissions (microphone, phone state,
 * notifications) and the call-screening role.
 */
class MainActivity : Activity() {

    /**
     * These four views are bound in onCreate before any setup method runs; reading a lateinit view
     * before that point throws.
     */
    private lateinit var webView: WebView
    private lateinit var btnFloatingShield: LinearLayout
    private lateinit var pillDot: View
    private lateinit var tvPillText: TextView
    /**
     * Shared by the pill, the dialog, the JS bridge and askPermission; keys used here are
     * guardian_enabled (defaults to true), banking_app_open (defaults to false), server_url, and
     * one asked_<permission> flag per runtime permission.
     */
    private val prefs: SharedPreferences by lazy {
        getSharedPreferences("ralsavel_prefs", MODE_PRIVATE)
    }

    /**
     * Holds the WebView's pending file-chooser callback between onShowFileChooser and
     * onActivityResult; only one is kept at a time, and it is answered with null whenever it is
     * replaced or the chooser can't start.
     */
    private var fileUploadCallback: android.webkit.ValueCallback<Array<Uri>>? = null

    /** Runs the settings dialog's server test; cancelled when the activity is destroyed. */
    private val scope = CoroutineScope(Dispatchers.Main)

    /**
     * Request codes let results be told apart; onActivityResult matches only
     * FILE_CHOOSER_REQ_CODE, and every other result just refreshes the pill.
     */
    companion object {
        private const val PERMISSION_REQ_CODE = 2001
        private const val OVERLAY_REQ_CODE = 2002
        private const val CALL_SCREEN_REQ_CODE = 2003
        private const val FILE_CHOOSER_REQ_CODE = 3001
        // This is the default host WebViewAssetLoader serves on, and the loadUrl call below
        // targets it.
        private const val APP_ASSETS_HOST = "appassets.androidplatform.net"

        // Requires both the https scheme and the exact host, so an http URI or a subdomain of the
        // host returns false.
        private fun isAppAssetsUri(uri: Uri?): Boolean =
            uri != null && uri.scheme == "https" && uri.host == APP_ASSETS_HOST
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webView)
        btnFloatingShield = findViewById(R.id.btnFloatingShield)
        pillDot = findViewById(R.id.pillDot)
        tvPillText = findViewById(R.id.tvPillText)

        // The WebView and pill are wired first; updatePillStatus runs last so the pill reflects
        // prefs and permissions even while the system permission prompt from
        // requestMissingPermissions is still open.
        setupWebView()
        setupFloatingPill()
        requestMissingPermissions()
        updatePillStatus()
    }

    private fun setupWebView() {
        val settings: WebSettings = webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.allowFileAccess = true
        settings.allowContentAccess = true
        settings.databaseEnabled = true
        settings.mediaPlaybackRequiresUserGesture = false
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        // Appends a marker to whatever user agent the platform reports; if that is null the marker
        // stands alone.
        settings.userAgentString = (settings.userAgentString ?: "") + " RalsaVel-Android/1.0"

        // Serve the web app from the APK assets.
        val assetLoader = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .build()

        webView.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                // The loader returns null for any URL whose host or path prefix it doesn't handle,
                // which sends the request on to the fallback.
                val response = assetLoader.shouldInterceptRequest(request.url)
                if (response != null) return response
                
                // Fallback: serve the requested file from assets/web directly
                val path = request.url.path ?: ""
                // The leading slash is dropped and the rest is looked up under web/, so a request
                // path of /img/logo.png opens web/img/logo.png; the request host is not checked
                // here.
                val assetPath = path.trimStart('/')
                return try {
                    val stream = assets.open("web/$assetPath")
                    // The type comes from a case-sensitive extension match, so logo.PNG falls
                    // through to application/octet-stream like any unlisted extension.
                    val mimeType = when {
                        assetPath.endsWith(".jpg") || assetPath.endsWith(".jpeg") -> "image/jpeg"
                        assetPath.endsWith(".png") -> "image/png"
                        assetPath.endsWith(".svg") -> "image/svg+xml"
                        assetPath.endsWith(".css") -> "text/css"
                        assetPath.endsWith(".js") -> "application/javascript"
                        else -> "application/octet-stream"
                    }
                    WebResourceResponse(mimeType, "UTF-8", stream)
                } catch (e: Exception) {
                    // A missing asset returns null, which lets the WebView load the URL normally.
                    null
                }
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // The web app's own pages load in the WebView; other web pages open in the browser
                val uri = url?.let { Uri.parse(it) } ?: return false
                val scheme = uri.scheme?.lowercase()
                // Returning true stops the WebView from loading the URL; http(s) links off the
                // asset host go to an external app instead, while other schemes and asset-host
                // pages return false and load in place.
                if ((scheme == "http" || scheme == "https") && !isAppAssetsUri(uri)) {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, uri))
                    } catch (e: Exception) {
                        // No app can open this link
                    }
                    return true
                }
                return false
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            // Grant the resources (microphone, camera, ...) the bundled web app asks for
            override fun onPermissionRequest(request: android.webkit.PermissionRequest?) {
                if (request == null) return
                // Grants every resource the page asked for only when the request comes from the
                // asset host; any other origin is denied.
                if (isAppAssetsUri(request.origin)) {
                    request.grant(request.resources)
                } else {
                    request.deny()
                }
            }

            // Support file uploads (<input type="file">) inside the WebView
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: android.webkit.ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // An earlier chooser still waiting is answered with null before its callback is
                // replaced, so the WebView is not left holding an open request.
                fileUploadCallback?.onReceiveValue(null)
                fileUploadCallback = filePathCallback

                // When the WebView supplies no parameters, the fallback opens a picker limited to
                // images.
                val intent = fileChooserParams?.createIntent() ?: Intent(Intent.ACTION_GET_CONTENT).apply {
                    type = "image/*"
                    addCategory(Intent.CATEGORY_OPENABLE)
                }

                return try {
                    startActivityForResult(intent, FILE_CHOOSER_REQ_CODE)
                    true
                } catch (e: Exception) {
                    // If no activity can handle the intent, the callback is answered with null and
                    // cleared so the next chooser starts clean.
                    fileUploadCallback?.onReceiveValue(null)
                    fileUploadCallback = null
                    false
                }
            }
        }

        // Add JavaScript interface to facilitate communication between WebView App and Native Settings
        webView.addJavascriptInterface(AndroidWebInterface(), "RalsaVelAndroid")

        // Fixed safe domain for loading local assets
        webView.loadUrl("https://appassets.androidplatform.net/assets/web/index.html")
    }

    /**
     * Bridge methods are called on a WebView background thread, not the UI thread, which is why
     * openShieldSettings posts its work with runOnUiThread.
     */
    inner class AndroidWebInterface {
        @android.webkit.JavascriptInterface
        fun isNativeApp(): Boolean = true

        @android.webkit.JavascriptInterface
        fun getServerUrl(): String = GuardianApi.serverUrl(this@MainActivity)

        /**
         * Uses the same true default as the pill and the dialog, so an unset preference reads as
         * on everywhere.
         */
        @android.webkit.JavascriptInterface
        fun isGuardianEnabled(): Boolean = prefs.getBoolean("guardian_enabled", true)

        @android.webkit.JavascriptInterface
        fun openShieldSettings() {
            runOnUiThread { showSettingsDialog() }
        }

        @android.webkit.JavascriptInterface
        fun triggerVibration(durationMs: Long) {
            val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            // On O and later VibrationEffect.createOneShot rejects a duration of zero or less;
            // older devices use the deprecated millisecond overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator?.vibrate(VibrationEffect.createOneShot(durationMs, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                vibrator?.vibrate(durationMs)
            }
        }
    }

    /** The floating pill opens the native settings dialog. */
    private fun setupFloatingPill() {
        btnFloatingShield.setOnClickListener {
            showSettingsDialog()
        }
    }

    /**
     * Switched off takes precedence over missing setup; for example, with the shield on and two
     * required checks failing the pill reads "Setup (2)", and failing optional checks are not
     * counted.
     */
    private fun updatePillStatus() {
        val guardianOn = prefs.getBoolean("guardian_enabled", true)
        val checks = SetupChecks.deviceChecks(this)
        val missing = checks.filter { it.required && !it.ok }

        when {
            !guardianOn -> {
                pillDot.setBackgroundResource(R.drawable.dot_red)
                tvPillText.text = "Shield Off"
            }
            missing.isNotEmpty() -> {
                pillDot.setBackgroundResource(R.drawable.dot_amber)
                tvPillText.text = "Setup (${missing.size})"
            }
            else -> {
                pillDot.setBackgroundResource(R.drawable.dot_green)
                tvPillText.text = "Shield Active"
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshes on return because the user may have changed a permission in system settings
        // while away.
        updatePillStatus()
    }

    override fun onDestroy() {
        // Cancelling before super.onDestroy stops a running server test from updating dialog views
        // after the activity is gone.
        scope.cancel()
        super.onDestroy()
    }

    /** Back button closes WebView history first before exiting activity. */
    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            @Suppress("DEPRECATION")
            super.onBackPressed()
        }
    }

    /**
     * Builds a fresh dialog on every call; the switch and checkbox write prefs immediately, and
     * only the server URL waits for the save button.
     */
    private fun showSettingsDialog() {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_shield_settings, null)
        val dialog = AlertDialog.Builder(this).setView(dialogView).create()

        val switchGuardian = dialogView.findViewById<Switch>(R.id.switchGuardian)
        val cbBankingApp = dialogView.findViewById<CheckBox>(R.id.cbBankingApp)
        val checklist = dialogView.findViewById<LinearLayout>(R.id.checklist)
        val btnRecheck = dialogView.findViewById<Button>(R.id.btnRecheck)
        val etServerUrl = dialogView.findViewById<EditText>(R.id.etServerUrl)
        val btnSaveSettings = dialogView.findViewById<Button>(R.id.btnSaveSettings)
        val progress = dialogView.findViewById<ProgressBar>(R.id.progress)
        val tvStatus = dialogView.findViewById<TextView>(R.id.tvStatus)
        val tvReadiness = dialogView.findViewById<TextView>(R.id.tvReadiness)
        val btnClose = dialogView.findViewById<Button>(R.id.btnCloseDialog)

        switchGuardian.isChecked = prefs.getBoolean("guardian_enabled", true)
        cbBankingApp.isChecked = prefs.getBoolean("banking_app_open", false)
        etServerUrl.setText(GuardianApi.serverUrl(this))

        // The readiness text is redrawn here because refreshList reads the switch's current state
        // rather than the preference.
        switchGuardian.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean("guardian_enabled", isChecked).apply()
            refreshList(this, checklist, switchGuardian, tvReadiness, dialog)
        }
        // This preference is only stored; nothing in this dialog's readiness or checklist depends
        // on it.
        cbBankingApp.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean("banking_app_open", isChecked).apply()
        }

        btnRecheck.setOnClickListener {
            // Permission prompts are asynchronous, so the list redrawn right after still shows the
            // state before the user answers; onRequestPermissionsResult later refreshes only the
            // pill.
            requestMissingPermissions()
            refreshList(this, checklist, switchGuardian, tvReadiness, dialog)
        }

        btnSaveSettings.setOnClickListener {
            val typedUrl = etServerUrl.text.toString().trim()
            // The trimmed text is stored before the test runs, so it is kept even when the
            // connection test fails.
            prefs.edit().putString("server_url", typedUrl).apply() // save to shared preferences
            progress.visibility = ProgressBar.VISIBLE
            btnSaveSettings.isEnabled = false
            tvStatus.text = "Testing connection to server..."
            tvStatus.setTextColor(Color.parseColor("#1565C0"))

            scope.launch {
                // Both checks run on the IO dispatcher while the coroutine itself stays on Main,
                // so view updates after each withContext happen on the UI thread.
                val server = withContext(Dispatchers.IO) { SetupChecks.serverCheck(this@MainActivity, typedUrl) }
                val active = GuardianApi.serverUrl(this@MainActivity)
                // The AI check targets whatever GuardianApi.serverUrl now reports, and is skipped,
                // leaving null, when the server check fails.
                val ai = if (server.ok) withContext(Dispatchers.IO) { SetupChecks.aiCheck(this@MainActivity, active) } else null
                
                progress.visibility = ProgressBar.GONE
                btnSaveSettings.isEnabled = true

                // ai is null only when server.ok is false, so success means both checks passed; a
                // reachable server with a failing AI check shows the AI check's detail in the
                // alert, while a failed server check shows the server check's detail.
                if (server.ok && (ai == null || ai.ok)) {
                    tvStatus.text = "✓ Connected to RalsaVel Backend"
                    tvStatus.setTextColor(Color.parseColor("#2E7D32"))
                    Toast.makeText(this@MainActivity, "Connected to backend at $active", Toast.LENGTH_LONG).show()
                } else {
                    tvStatus.text = "ℹ Autonomous In-Browser Engine Active"
                    tvStatus.setTextColor(Color.parseColor("#E65100"))
                    AlertDialog.Builder(this@MainActivity)
                        .setTitle("Backend Server Status")
                        .setMessage("${(ai ?: server).detail}\n\nRalsaVel Autonomous In-Browser Engine is active to protect your transactions and calls offline.")
                        .setPositiveButton("OK", null).show()
                }
                // The checklist and pill are redrawn after the test so they pick up any change
                // tied to the new server URL.
                refreshList(this@MainActivity, checklist, switchGuardian, tvReadiness, dialog)
            }
        }

        // findViewById returns null when the inflated layout has no such view, and the safe call
        // then leaves the demo button unwired.
        dialogView.findViewById<Button>(R.id.btnRunDemo)?.setOnClickListener {
            // The overlay permission is checked first, and returning here keeps the settings
            // dialog open behind the prompt.
            if (!SetupChecks.canDrawOverlay(this)) {
                AlertDialog.Builder(this).setTitle("One permission needed")
                    .setMessage("The demo shows a banner over other apps, so RalsaVel needs \"Display over other apps\".")
                    .setPositiveButton("Open settings") { _, _ -> fixPermission("overlay") }
                    .setNegativeButton("Cancel", null).show()
                return@setOnClickListener
            }
            dialog.dismiss()
            Toast.makeText(this, "Demo call starting - watch for the vibration", Toast.LENGTH_LONG).show()
            val svc = Intent(this, DemoCallService::class.java).putExtra("action", "START_DEMO")
            // On O and later a service started with startForegroundService must call
            // startForeground promptly, or the system stops the app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(svc) else startService(svc)
        }

        btnClose.setOnClickListener { dialog.dismiss() }
        // Fills the checklist before the dialog is shown, so it never appears empty.
        refreshList(this, checklist, switchGuardian, tvReadiness, dialog)
        dialog.show()
    }

    /**
     * Rebuilds every row from scratch on each call; a passing check shows a check mark, a failing
     * required check a cross, and a failing optional one an exclamation mark.
     */
    private fun refreshList(
        activity: MainActivity,
        checklist: LinearLayout,
        switchGuardian: Switch,
        tvReadiness: TextView,
        dialog: AlertDialog
    ) {
        val checks = SetupChecks.deviceChecks(activity)
        checklist.removeAllViews()

        for (check in checks) {
            val row = LinearLayout(activity)
            row.orientation = LinearLayout.HORIZONTAL
            // These padding and size values are raw pixels, not density-scaled units.
            row.setPadding(0, 10, 0, 10)
            row.gravity = Gravity.CENTER_VERTICAL

            val icon = TextView(activity)
            icon.text = if (check.ok) "✓" else if (check.required) "✗" else "!"
            icon.setTextColor(
                Color.parseColor(
                    if (check.ok) "#2E7D32" else if (check.required) "#C62828" else "#E65100"
                )
            )
            icon.textSize = 16f
            icon.setPadding(0, 0, 16, 0)
            row.addView(icon)

            val textCol = LinearLayout(activity)
            textCol.orientation = LinearLayout.VERTICAL
            // Zero width with weight 1 lets the text column take all leftover width, pushing the
            // Fix button to the row's right edge.
            textCol.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)

            val title = TextView(activity)
            title.text = check.title + (if (!check.required) " (optional)" else "")
            title.setTextColor(Color.parseColor("#212121"))
            title.textSize = 13f
            textCol.addView(title)

            val detail = TextView(activity)
            detail.text = check.detail
            detail.setTextColor(Color.parseColor("#616161"))
            detail.textSize = 10f
            textCol.addView(detail)

            row.addView(textCol)

            if (!check.ok) {
                val fix = Button(activity)
                fix.text = "Fix"
                fix.textSize = 11f
                fix.setOnClickListener {
                    fixPermission(check.id)
                    // The dialog is dismissed because the permission prompt or settings screen
                    // takes over; reopening it builds a fresh list.
                    dialog.dismiss()
                }
                row.addView(fix)
            }
            checklist.addView(row)
        }

        // Uses the same precedence as updatePillStatus: switched off first, then missing required
        // checks.
        val missing = checks.filter { it.required && !it.ok }
        val on = switchGuardian.isChecked
        when {
            !on -> {
                tvReadiness.text = "RalsaVel is switched off"
                tvReadiness.setTextColor(Color.parseColor("#757575"))
            }
            missing.isEmpty() -> {
                tvReadiness.text = "Ready — RalsaVel will guard your next phone call"
                tvReadiness.setTextColor(Color.parseColor("#2E7D32"))
            }
            else -> {
                tvReadiness.text = "Setup needed: ${missing.size} permission(s) missing"
                tvReadiness.setTextColor(Color.parseColor("#C62828"))
            }
        }
        // Keep the floating pill in sync
        activity.updatePillStatus()
    }

    /**
     * The results themselves are not read; the pill is simply rebuilt from the current permission
     * state.
     */
    override fun onRequestPermissionsResult(code: Int, perms: Array<String>, results: IntArray) {
        super.onRequestPermissionsResult(code, perms, results)
        updatePillStatus()
    }

    private fun fixPermission(id: String) {
        // Unknown ids do nothing, and "notif" below API 33 also does nothing because
        // POST_NOTIFICATIONS only exists from that level.
        when (id) {
            "mic" -> askPermission(Manifest.permission.RECORD_AUDIO)
            "phone" -> askPermission(Manifest.permission.READ_PHONE_STATE)
            "endcall" -> askPermission(Manifest.permission.ANSWER_PHONE_CALLS)
            "notif" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                askPermission(Manifest.permission.POST_NOTIFICATIONS)
            "overlay" -> startActivityForResult(
                Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:$packageName")
                ),
                OVERLAY_REQ_CODE
            )
            "role" -> requestCallScreeningRole()
        }
    }

    /**
     * Ask for one or more permissions. If they were already asked for once and the system
     * won't show the dialog again, send the person to the app's settings page instead.
     */
    private fun askPermission(vararg permissions: String) {
        // Permissions already granted are dropped; if none remain, the pill is refreshed and no
        // prompt is shown.
        val missing = permissions.filter { !SetupChecks.permissionGranted(this, it) }
        if (missing.isEmpty()) { updatePillStatus(); return }

        // shouldShowRequestPermissionRationale is false both before the first request and after a
        // permanent denial, so the stored asked_ flag tells the two apart; only the first missing
        // permission's flag is consulted.
        val canPrompt = missing.any { ActivityCompat.shouldShowRequestPermissionRationale(this, it) }
        val neverAsked = !prefs.getBoolean("asked_${missing.first()}", false)

        // Traced: on a first request both values are false, so the prompt runs; after one denial
        // the rationale value is true and the prompt runs again; after a permanent denial the
        // rationale value is false and the flag is true, so the settings dialog appears.
        if (!canPrompt && !neverAsked) {
            // Already denied once and the system won't show the dialog again — go to settings.
            AlertDialog.Builder(this)
                .setTitle("Permission required")
                .setMessage("To guard your calls in background, please enable this permission in Android App Settings.")
                .setPositiveButton("Open Settings") { _, _ ->
                    startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:$packageName")
                        )
                    )
                }
                .setNegativeButton("Cancel", null)
                .show()
        } else {
            // Flags are written before the request, so the next call can recognise a permission
            // that was already asked for.
            missing.forEach { prefs.edit().putBoolean("asked_$it", true).apply() }
            ActivityCompat.requestPermissions(this, missing.toTypedArray(), PERMISSION_REQ_CODE)
        }
    }

    /** Ask to be the device's call screener. */
    private fun requestCallScreeningRole() {
        // The role API exists only from Q, so older devices return without any prompt, and nothing
        // happens when the role is unavailable or already held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        val roleManager = getSystemService(RoleManager::class.java) ?: return
        if (roleManager.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING) &&
            !roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)
        ) {
            startActivityForResult(
                roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING),
                CALL_SCREEN_REQ_CODE
            )
        }
    }

    /** Request the call monitoring permissions that aren't granted yet. */
    private fun requestMissingPermissions() {
        val wanted = mutableListOf(
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ANSWER_PHONE_CALLS
        )
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so it is added to the list
        // only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) wanted.add(Manifest.permission.POST_NOTIFICATIONS)

        val missing = wanted.filter { !SetupChecks.permissionGranted(this, it) }
        if (missing.isNotEmpty()) {
            // Setting the asked_ flags here means that, after a denial at launch, askPermission
            // can route a permanent denial to the settings page.
            missing.forEach { prefs.edit().putBoolean("asked_$it", true).apply() }
            ActivityCompat.requestPermissions(this, missing.toTypedArray(), PERMISSION_REQ_CODE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == FILE_CHOOSER_REQ_CODE) {
            var results: Array<Uri>? = null
            if (resultCode == Activity.RESULT_OK && data != null) {
                val clipData = data.clipData
                // A multi-select result arrives in clipData, which takes priority over the single
                // data URI.
                if (clipData != null && clipData.itemCount > 0) {
                    results = Array(clipData.itemCount) { i -> clipData.getItemAt(i).uri }
                } else if (data.data != null) {
                    results = arrayOf(data.data!!)
                }
            }
            // A cancelled pick or empty result passes null, which the WebView treats as no files
            // chosen.
            fileUploadCallback?.onReceiveValue(results)
            fileUploadCallback = null
        }

        // The user may just have granted something in a settings screen.
        updatePillStatus()
    }
}
