/*
 * Robolectric tests for GuardianApi, SetupChecks and the settings dialog's save button, run
 * against StandInBackend, an HTTP server on loopback. Each test points the app's stored server_url
 * at a server. It then checks what the client calls return: null or false on failure, verdicts
 * that build up over a session's chunks, check details, and the text the dialog shows. Audio is
 * sent as WAV files whose data chunk is plain text, which the server reads back as the caller's
 * words.
 */
package com.ralsavel.guardian

import android.Manifest
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import org.junit.After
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class BackendTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own server, started as it is
     * built; stop closes it.
     */
    private val backend = StandInBackend()
    private val context: Context = RuntimeEnvironment.getApplication()

    @After
    fun stop() = backend.close()

    /**
     * Writes the preference GuardianApi reads its address from; commit is synchronous, so the next
     * call already sees the new value.
     */
    private fun pointAt(url: String) =
        context.getSharedPreferences("ralsavel_prefs", Context.MODE_PRIVATE).edit().putString("server_url", url).commit()

    /** A loopback address where nothing listens. */
    private fun closedPort() = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }

    /** A WAV file whose data chunk holds the words (the stand-in reads them as the caller's speech). */
    private fun wav(words: String): ByteArray {
        // The words go into the data chunk as raw bytes.
        val data = words.toByteArray()
        // Four-byte little-endian int, the byte order of every WAV size field.
        fun le(n: Int) = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(n).array()
        // PCM fmt body: format 1, mono, 16000 Hz, byte rate 32000 (16000 × 1 channel × 2 bytes),
        // block align 2, 16 bits per sample.
        val fmt = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putShort(1).putShort(1).putInt(16000).putInt(32000).putShort(2).putShort(16).array()
        return ByteArrayOutputStream().apply {
            // The RIFF size counts everything after itself: 4 for "WAVE", 24 for the fmt chunk
            // with its header, 8 for the data header, plus the data. For "hello" that gives 36 + 5
            // = 41.
            write("RIFF".toByteArray()); write(le(36 + data.size)); write("WAVE".toByteArray())
            write("fmt ".toByteArray()); write(le(16)); write(fmt)
            write("data".toByteArray()); write(le(data.size)); write(data)
        }.toByteArray()
    }

    @Test
    fun startSessionTriesThreeTimesThenGivesUp() {
        pointAt(backend.url)
        // First a working server, to show the call succeeds when it gets an answer.
        assertNotNull(GuardianApi.startSession(context, "+923001234567", false))

        var attempts = 0
        // Port 0 takes any free port; the handler counts every request it receives.
        val failing = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Length -1 sends headers only, with no body.
        failing.createContext("/") { attempts++; it.sendResponseHeaders(500, -1); it.close() }
        failing.start()
        pointAt("http://127.0.0.1:${failing.address.port}")
        // With every answer a 500, startSession returns null instead of throwing.
        assertNull(GuardianApi.startSession(context, "+923001234567", false))
        // Stopped before the assertion; the count of 3 shows three requests for one startSession
        // call.
        failing.stop(0)
        assertEquals(3, attempts)
    }

    @Test
    fun uploadedChunksGiveTheVerdictOfTheWholeCall() {
        pointAt(backend.url)
        val session = GuardianApi.startSession(context, "+923001234567", true)!!
        // The server keeps the session's transcript, so each chunk is scored with every line heard
        // so far; the first line alone is only tier 1 and raises no alert.
        val first = GuardianApi.uploadAudioChunk(context, session, wav("I am calling from State Bank security."), true, 0)!!
        assertEquals(1, first.tier)
        assertFalse(first.alertTriggered)

        // Scored together with the first line, this reaches 98 and tier 3. The reply carries the
        // tier's haptic pattern, the alert title, both transcript lines and four tactics in the
        // order given.
        val second = GuardianApi.uploadAudioChunk(context, session, wav("Your account is blocked. Read me the OTP."), true, 5)!!
        assertEquals(98, second.riskScore)
        assertEquals(3, second.tier)
        assertTrue(second.alertTriggered)
        assertArrayEquals(LocalScamDetector.hapticFor(3), second.hapticPattern)
        assertEquals("CUT THE CALL! THIS IS A SCAMMER", second.alertTitle)
        assertEquals(2, second.callerTranscript.size)
        assertEquals(listOf("Authority Impersonation", "Manufactured Urgency", "Credential & OTP Extraction",
            "Payment Redirection / Remote Tool"), second.detectedTactics)

        // An unknown session is answered 404, and the upload yields null.
        assertNull(GuardianApi.uploadAudioChunk(context, "no-such-session", wav("hello"), false, 0))
        // An address without a scheme also ends in null rather than an exception.
        pointAt("backend.test:8000")
        assertNull(GuardianApi.uploadAudioChunk(context, session, wav("hello"), false, 10))
    }

    @Test
    fun cutCallIsReportedForAKnownSessionOnly() {
        pointAt(backend.url)
        // Cut call is true only for a session the server knows; an unknown id is answered 404 and
        // gives false.
        assertTrue(GuardianApi.notifyCutCall(context, GuardianApi.startSession(context, "+923001234567", false)!!))
        assertFalse(GuardianApi.notifyCutCall(context, "no-such-session"))
    }

    @Test
    fun serverAndAiChecks() {
        // The trailing slash passed in does not appear in the detail, which names the address
        // without it.
        val server = SetupChecks.serverCheck(context, backend.url + "/")
        assertTrue(server.ok)
        assertEquals("Connected to backend at ${backend.url}", server.detail)
        // An address of only spaces counts as unset.
        assertTrue(SetupChecks.serverCheck(context, "  ").detail.startsWith("No address set yet"))
        assertTrue(SetupChecks.aiCheck(context, backend.url).ok)
        // A server started with ai = false answers audio chunks 503, which aiCheck reports as
        // having no AI key; use closes it at the end of the block.
        StandInBackend(ai = false).use { assertTrue(SetupChecks.aiCheck(context, it.url).detail.contains("no AI key")) }
        // Nothing listens on the closed port, so the check fails with the connection error in its
        // detail.
        SetupChecks.aiCheck(context, closedPort()).let { assertFalse(it.ok); assertTrue(it.detail.startsWith("Could not check: ")) }
    }

    @Test
    fun deviceChecksReportEachPermissionAndMarkTheOptionalOnes() {
        // Only the microphone is granted, so its row is the one required check that passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The activity is created but not set up; the checks read permissions and settings through
        // it.
        val checks = SetupChecks.deviceChecks(Robolectric.buildActivity(MainActivity::class.java).get())
        assertEquals(listOf("mic", "phone", "overlay", "notif", "endcall", "role"), checks.map { it.id })
        // The role row passes although nothing was granted, since no call-screening role is
        // offered here; SettingsDialogTest adds one to get a fixable row.
        assertEquals(listOf(true, false, false, false, false, true), checks.map { it.ok })
        // The last two, hang-up and call-screening role, are optional.
        assertEquals(listOf(true, true, true, true, false, false), checks.map { it.required })
    }

    /**
     * Opens the shield dialog on a fresh activity, types the address and presses save; leave =
     * true destroys the activity straight after the click.
     */
    private fun saveInDialog(url: String, leave: Boolean = false): TextView {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().findViewById<View>(R.id.btnFloatingShield).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<EditText>(R.id.etServerUrl).setText(url)
        val save = dialog.findViewById<Button>(R.id.btnSaveSettings)
        save.performClick()
        if (leave) controller.pause().stop().destroy()
        // The save button stays disabled while the check runs. Each round sleeps 20 ms and runs
        // the main looper's queued work, for up to about 10 s, or 1 s after leaving. Once the
        // button is enabled again, the remaining rounds do nothing.
        repeat(if (leave) 50 else 500) { if (!save.isEnabled) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } }
        // The dialog's status line, read once the loop has finished.
        return dialog.findViewById(R.id.tvStatus)
    }

    @Test
    fun saveButtonSavesAndTestsTheServer() {
        // A working server is saved, shown as connected, and also reported in a toast with the
        // check's detail.
        assertEquals("✓ Connected to RalsaVel Backend", saveInDialog(backend.url).text)
        assertEquals(backend.url, GuardianApi.serverUrl(context))
        assertEquals("Connected to backend at ${backend.url}", ShadowToast.getTextOfLatestToast())

        // Without AI, the result appears in a separate "Backend Server Status" alert, read as the
        // latest dialog.
        StandInBackend(ai = false).use { saveInDialog(it.url) }
        val status = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("Backend Server Status", status.title)
        assertTrue(status.message.startsWith("The server is running but has no AI key configured"))

        // An empty address switches the status to the in-app engine and still shows the no-address
        // explanation.
        assertEquals("ℹ Autonomous In-Browser Engine Active", saveInDialog("").text)
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.startsWith("No address set yet"))

        // After the activity is gone the result is never shown, so the status keeps its
        // in-progress text.
        assertEquals("Testing connection to server...", saveInDialog(backend.url, leave = true).text)
    }
}
