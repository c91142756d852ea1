/*
 * Collects the setup checks that report whether the device and backend are ready, each as a
 * SetupCheck with a fixed id and an explanatory detail. deviceChecks reads permissions, overlay
 * access and the call screening role without touching the network. serverCheck and aiCheck make
 * blocking HttpURLConnection requests, so callers must keep them off the Android main thread.
 * serverCheck can also write the server_url preference in ralsavel_prefs.
 */
package com.ralsavel.guardian

import android.Manifest
import android.app.Activity
import android.app.role.RoleManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings

import androidx.core.content.ContextCompat

import java.net.HttpURLConnection
import java.net.URL

object SetupChecks {

    /**
     * Any result other than PERMISSION_GRANTED counts as not granted.
     */
    fun permissionGranted(ctx: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(ctx, permission) ==
            PackageManager.PERMISSION_GRANTED

    fun canDrawOverlay(ctx: Context): Boolean = Settings.canDrawOverlays(ctx)

    /**
     * Reports success below Android Q and when the role is unavailable, so devices that cannot
     * grant the role never fail this check. It is false only when the RoleManager service is
     * missing, or when the role exists but is not held.
     */
    fun hasCallScreeningRole(ctx: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return true
        val roleManager = ctx.getSystemService(RoleManager::class.java) ?: return false
        if (!roleManager.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING)) return true
        return roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)
    }

    /** Device permission / role checks — no network. */
    fun deviceChecks(activity: Activity): List<SetupCheck> {
        // The entries are added in a fixed order: mic, phone, overlay, notif when present,
        // endcall, role.
        val checks = mutableListOf<SetupCheck>()

        checks.add(
            SetupCheck(
                id = "mic",
                title = "Microphone access",
                ok = permissionGranted(activity, Manifest.permission.RECORD_AUDIO),
                detail = "RalsaVel listens to the call through the microphone. " +
                    "Without this it cannot hear anything."
            )
        )
        checks.add(
            SetupCheck(
                id = "phone",
                title = "Phone state access",
                ok = permissionGranted(activity, Manifest.permission.READ_PHONE_STATE),
                detail = "Needed to notice when you answer a call so monitoring can start."
            )
        )
        checks.add(
            SetupCheck(
                id = "overlay",
                title = "Display over other apps",
                ok = canDrawOverlay(activity),
                detail = "Needed to show the red CUT CALL warning on top of the call screen."
            )
        )
        // POST_NOTIFICATIONS is a runtime permission only from Android 13. Below that the notif
        // entry is omitted and the list has five entries instead of six.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            checks.add(
                SetupCheck(
                    id = "notif",
                    title = "Notifications",
                    ok = permissionGranted(activity, Manifest.permission.POST_NOTIFICATIONS),
                    detail = "Android requires a visible notification while the " +
                        "microphone is in use."
                )
            )
        }
        // This entry and the role entry are marked required = false, unlike the four entries
        // above.
        checks.add(
            SetupCheck(
                id = "endcall",
                title = "Hang up for you",
                ok = permissionGranted(activity, Manifest.permission.ANSWER_PHONE_CALLS),
                detail = "Lets the CUT CALL button end the call. Without it the warning still " +
                    "appears and you hang up yourself.",
                required = false
            )
        )
        checks.add(
            SetupCheck(
                id = "role",
                title = "Call screening role",
                ok = hasCallScreeningRole(activity),
                detail = "Lets RalsaVel see the caller's number as the phone rings.",
                required = false
            )
        )
        return checks
    }

    /**
     * Checks the backend is running. Blocking network call. Tries the configured
     * address, then fallback addresses. A fallback that answers is saved only when no
     * address of the user's own was given; otherwise the check fails and names it.
     */
    fun serverCheck(ctx: Context, baseUrl: String): SetupCheck {
        // A blank address fails at once, with no network request.
        if (baseUrl.isBlank()) {
            return SetupCheck(
                id = "server",
                title = "RalsaVel server",
                ok = false,
                detail = "No address set yet. Use https://ralsavel-tunnel.example or http://10.0.2.2:8000."
            )
        }
        val cleanUrl = baseUrl.trimEnd('/')
        val candidates = mutableListOf<String>()
        // After the blank check, this is false only when baseUrl was nothing but slashes, e.g.
        // "/".
        if (cleanUrl.isNotBlank()) candidates.add(cleanUrl)
        val defaultNgrok = "https://ralsavel-tunnel.example"
        // The fallbacks are appended in a fixed order, and each is skipped if it equals the user's
        // cleaned address. No address is probed twice.
        if (!candidates.contains(defaultNgrok)) candidates.add(defaultNgrok)
        if (!candidates.contains("http://10.0.2.2:8000")) candidates.add("http://10.0.2.2:8000")
        if (!candidates.contains("http://localhost:8000")) candidates.add("http://localhost:8000")
        if (!candidates.contains("http://10.0.2.2:7860")) candidates.add("http://10.0.2.2:7860")

        // Candidates are tried one after another. The timeouts alone allow up to 7 s per
        // candidate, so five unreachable addresses can block for about 35 s.
        for (candidate in candidates) {
            try {
                val conn = URL("$candidate/health").openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 3000
                conn.readTimeout = 4000
                conn.useCaches = false
                conn.setRequestProperty("ngrok-skip-browser-warning", "1")
                conn.setRequestProperty("User-Agent", "RalsaVel-Android")
                // The finally disconnects whether reading the status succeeds or throws. A throw
                // reaches the outer catch, and the loop moves on to the next candidate.
                val code = try { conn.responseCode } finally { conn.disconnect() }
                // Only status 200 counts as an answer; any other code falls through to the next
                // candidate.
                if (code == 200) {
                    // Update SharedPrefs with successful auto-discovered URL
                    if (candidate != cleanUrl) {
                        // The user's own address stays saved; the fallback that answered is named.
                        if (cleanUrl.isNotBlank()) return SetupCheck(
                            id = "server",
                            title = "RalsaVel server",
                            ok = false,
                            detail = "No answer from $cleanUrl. A backend answered at $candidate; " +
                                "save that address to use it."
                        )
                        // Reached only when cleanUrl is blank, so the answering fallback is stored
                        // as server_url. apply writes it asynchronously.
                        ctx.getSharedPreferences("ralsavel_prefs", Context.MODE_PRIVATE)
                            .edit().putString("server_url", candidate).apply()
                    }
                    // The success entry keeps id "server" but uses a different title from the
                    // failure entries.
                    return SetupCheck(
                        id = "server",
                        title = "RalsaVel backend",
                        ok = true,
                        detail = "Connected to backend at $candidate"
                    )
                }
            } catch (e: Exception) {
                // silent — try next
            }
        }

        // Reached when every candidate either threw or returned a status other than 200.
        return SetupCheck(
            id = "server",
            title = "RalsaVel server",
            ok = false,
            detail = "Backend not detected on ngrok or port 8000. Start Docker " +
                "('docker compose up' or 'python run_system.py') or ngrok tunnel. " +
                "Autonomous In-Browser Engine is active."
        )
    }

    /**
     * Checks that the server will actually accept audio — i.e. that its
     * AI key is configured. A 503 here means the backend is running
     * but cannot transcribe calls.
     */
    fun aiCheck(ctx: Context, baseUrl: String): SetupCheck {
        // Any exception, including one from a malformed baseUrl, becomes a failed check instead of
        // propagating.
        return try {
            // No request body is written; only the status code is read.
            val conn = URL("$baseUrl/v1/live/guardian/audio-chunk").openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = 8000
            conn.readTimeout = 15000
            conn.setRequestProperty("ngrok-skip-browser-warning", "1")
            conn.setRequestProperty("User-Agent", "RalsaVel-Android")
            val code = try { conn.responseCode } finally { conn.disconnect() }
            // Only 503 marks failure. Every other status, including other 4xx and 5xx codes,
            // yields ok = true.
            if (code == 503) {
                SetupCheck(
                    id = "ai",
                    title = "Live call AI",
                    ok = false,
                    detail = "The server is running but has no AI key configured, so it cannot " +
                        "transcribe calls."
                )
            } else {
                SetupCheck(
                    id = "ai",
                    title = "Live call AI",
                    ok = true,
                    detail = "The call-analysis service is available."
                )
            }
        } catch (e: Exception) {
            // When the exception has no message, the detail ends with "Could not check: " and
            // nothing after it.
            SetupCheck(
                id = "ai",
                title = "Live call AI",
                ok = false,
                detail = "Could not check: ${e.message ?: ""}"
            )
        }
    }
}
