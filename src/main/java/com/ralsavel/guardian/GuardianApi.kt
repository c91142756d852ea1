/*
 * Talks to a call-screening backend using plain HttpURLConnection requests. A session is started
 * first, and its id is then sent with every audio chunk upload and again when the user cuts the
 * call. Each request reads the base URL fresh from shared preferences, falling back to the
 * built-in default, so a changed setting applies to the next request. Every request blocks the
 * calling thread, and errors raised inside the request bodies are caught and returned as null or
 * false, so callers must run these calls off the main thread and check the results.
 */
package com.ralsavel.guardian

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.DataOutputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

/**
 * Guardian Agent API client. Streams call audio chunks to the backend.
 */
object GuardianApi {

    private const val PREFS = "ralsavel_prefs"
    const val DEFAULT_SERVER = "https://guardian-backend.example"

    fun serverUrl(context: Context): String {
        val saved = context
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("server_url", null)
            ?.trimEnd('/')
        return if (saved.isNullOrEmpty()) DEFAULT_SERVER else saved
    }

    /**
     * POST /v1/live/guardian/session/start
     * Retries 3 times (1s apart).
     */
    fun startSession(context: Context, callerNumber: String, bankingAppOpen: Boolean): String? {
        // Makes up to three attempts, pausing one second between them but not after the last. The
        // worst case is three rounds of connect and read timeouts plus two seconds of sleep.
        repeat(3) { attempt ->
            val sessionId = startSessionOnce(context, callerNumber, bankingAppOpen)
            if (sessionId != null) return sessionId
            if (attempt < 2) Thread.sleep(1000)
        }
        return null
    }

    private fun startSessionOnce(context: Context, callerNumber: String, bankingAppOpen: Boolean): String? {
        // A malformed saved URL gives null here, which startSession treats like any other failed
        // attempt.
        val url = try { URL("${serverUrl(context)}/v1/live/guardian/session/start") } catch (e: Exception) { return null }
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("ngrok-skip-browser-warning", "1")
            setRequestProperty("User-Agent", "RalsaVel-Android")
            connectTimeout = 8_000
            readTimeout = 15_000
            doOutput = true
        }
        return try {
            val body = JSONObject().apply {
                put("caller_number", callerNumber)
                // This flag is always sent as true, whatever number is passed in.
                put("is_unknown_number", true)
                put("banking_app_open", bankingAppOpen)
            }
            OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
            // Only HTTP 200 counts as success. Any other status, or a session_id that is missing
            // or empty, yields null so the retry loop tries again.
            if (conn.responseCode == 200) {
                val text = conn.inputStream.bufferedReader().use { it.readText() }
                JSONObject(text).optString("session_id").ifEmpty { null }
            } else null
        } catch (e: Exception) { null } finally {
            conn.disconnect()
        }
    }

    /**
     * POST /v1/live/guardian/audio-chunk
     * Uploads one WAV chunk as multipart form data.
     * Returns the Guardian verdict or null on failure.
     */
    fun uploadAudioChunk(
        context: Context,
        sessionId: String,
        wav: ByteArray,
        bankingAppOpen: Boolean,
        offsetSeconds: Int
    ): GuardianVerdict? {
        // The boundary is built from the millisecond clock. Under multipart rules it must not
        // occur inside the field values or the WAV bytes.
        val boundary = "----RalsaVel${System.currentTimeMillis()}"
        val url = try { URL("${serverUrl(context)}/v1/live/guardian/audio-chunk") } catch (e: Exception) { return null }
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            setRequestProperty("ngrok-skip-browser-warning", "1")
            setRequestProperty("User-Agent", "RalsaVel-Android")
            connectTimeout = 8_000
            // The read timeout is longer than the other requests' because the response carries the
            // verdict for the uploaded chunk.
            readTimeout = 60_000
            doOutput = true
        }
        return try {
            DataOutputStream(conn.outputStream).use { out ->
                fun field(name: String, value: String) {
                    out.writeBytes("--$boundary\r\n")
                    out.writeBytes("Content-Disposition: form-data; name=\"$name\"\r\n\r\n")
                    out.writeBytes("$value\r\n")
                }
                field("session_id", sessionId)
                field("banking_app_open", bankingAppOpen.toString())
                field("t_offset_s", offsetSeconds.toString())

                // The audio part is written last, and the closing boundary with its trailing "--"
                // ends the body.
                out.writeBytes("--$boundary\r\n")
                out.writeBytes("Content-Disposition: form-data; name=\"audio\"; filename=\"chunk.wav\"\r\n")
                out.writeBytes("Content-Type: audio/wav\r\n\r\n")
                out.write(wav)
                out.writeBytes("\r\n--$boundary--\r\n")
            }
            // Verdict parsing sits inside the try, so a malformed response body becomes null
            // rather than an escaping exception.
            if (conn.responseCode == 200) {
                val text = conn.inputStream.bufferedReader().use { it.readText() }
                parseVerdict(text)
            } else null
        } catch (e: Exception) { null } finally {
            conn.disconnect()
        }
    }

    /**
     * POST /v1/live/guardian/cut-call
     * Tells the backend the user pressed CUT THE CALL.
     */
    fun notifyCutCall(context: Context, sessionId: String): Boolean {
        // Unlike the other requests, URL building and connection setup are inside the outer try,
        // so any error here returns false. The inner finally still disconnects if the write or the
        // status read fails.
        return try {
            val url = URL("${serverUrl(context)}/v1/live/guardian/cut-call")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("ngrok-skip-browser-warning", "1")
                setRequestProperty("User-Agent", "RalsaVel-Android")
                connectTimeout = 8_000
                readTimeout = 15_000
                doOutput = true
            }
            val body = JSONObject().apply {
                put("session_id", sessionId)
                put("reason", "User cut call via RalsaVel stealth alert")
            }
            try {
                OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
                conn.responseCode == 200
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) { false }
    }

    /**
     * Missing fields take defaults: score and tier 0, no alert, the fixed English title and an
     * empty Urdu message. JSONObject(body) still throws on text that is not JSON, and
     * uploadAudioChunk catches that.
     */
    private fun parseVerdict(body: String): GuardianVerdict {
        val json = JSONObject(body)
        return GuardianVerdict(
            riskScore = json.optInt("risk_score", 0),
            tier = json.optInt("tier", 0),
            alertTriggered = json.optBoolean("alert_triggered", false),
            hapticPattern = json.optJSONArray("secret_haptic_pattern").toLongArray(),
            alertTitle = json.optString("alert_title", "CUT THE CALL! THIS IS A SCAMMER"),
            alertUrdu = json.optString("alert_message_ur", ""),
            callerTranscript = json.optJSONArray("caller_transcript").toStringList(),
            detectedTactics = json.optJSONArray("detected_tactics").toStringList()
        )
    }

    /**
     * A missing array yields the single-element pattern {0}, not an empty array. Non-numeric
     * entries become 0 through optLong.
     */
    private fun JSONArray?.toLongArray(): LongArray {
        if (this == null) return longArrayOf(0)
        return LongArray(length()) { optLong(it) }
    }

    /**
     * A null array gives an empty list, and blank entries are dropped, so ["a", " ", "b"] becomes
     * [a, b].
     */
    private fun JSONArray?.toStringList(): List<String> {
        if (this == null) return emptyList()
        return (0 until length()).map { optString(it) }.filter { it.isNotBlank() }
    }
}
