/*
 * Robolectric tests for the shield dialog's Run Demo button and DemoCallService. Without the
 * draw-over-apps permission, the button leads to that settings page and starts nothing; with it,
 * the dialog closes and a START_DEMO intent is sent. Robolectric records that intent but does not
 * run the service, so the test builds the service from a copy of it and advances the main looper
 * to play the script. It then checks the vibration, the overlay's evidence, and that each overlay
 * button removes the overlay and stops the service.
 */
package com.ralsavel.guardian

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.os.Vibrator
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DemoCallTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java)

    /**
     * Sets up the activity, opens the shield dialog from the pill and presses Run Demo; returns
     * that dialog.
     */
    private fun runDemoFromDialog(): AlertDialog {
        val activity = controller.setup().get()
        activity.findViewById<View>(R.id.btnFloatingShield).performClick()
        return ShadowAlertDialog.getLatestAlertDialog().apply { findViewById<Button>(R.id.btnRunDemo).performClick() }
    }

    @Test
    fun withoutTheOverlayPermissionTheDemoLeadsToItsSettings() {
        runDemoFromDialog()
        // The demo asks in a new dialog, which is now the latest.
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("One permission needed", shadowOf(ask).title)
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs work the click queued on the main looper before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            shadowOf(controller.get()).nextStartedActivityForResult.intent.action)
        // The demo service was never started.
        assertNull(shadowOf(controller.get().application).nextStartedService)
    }

    @Test
    fun demoCallVibratesShowsTheOverlayAndEndsOnEitherButton() {
        ShadowSettings.setCanDrawOverlays(true)
        // A successful start closes the settings dialog.
        assertFalse(runDemoFromDialog().isShowing)
        val started = shadowOf(controller.get().application).nextStartedService
        assertEquals(DemoCallService::class.java.name, started.component!!.className)
        assertEquals("START_DEMO", started.getStringExtra("action"))

        for (button in listOf(R.id.btnCutCall, R.id.btnDismiss)) {
            // A fresh service per button, because clicking either one stops the service it belongs
            // to.
            val service = Robolectric.buildService(DemoCallService::class.java, Intent(started)).create().startCommand(0, 1).get()
            assertEquals(R.drawable.ic_stat_shield, shadowOf(service).lastForegroundNotification.smallIcon.resId)
            // Runs every script callback due within 15 s of simulated time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))

            val vibrator = shadowOf(service.getSystemService(Vibrator::class.java))
            // The whole script reaches tier 3, and the pattern plays once (repeat -1).
            assertArrayEquals(LocalScamDetector.hapticFor(3), vibrator.pattern)
            assertEquals(-1, vibrator.repeat)
            val windows = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java))
            // Only the overlay layout has tvEvidence, which picks it out among the windows
            // Robolectric tracks.
            fun overlays() = windows.views.filter { it.findViewById<View>(R.id.tvEvidence) != null }
            val overlay = overlays().single()
            val evidence = overlay.findViewById<TextView>(R.id.tvEvidence).text.toString()
            // The assertion message is the whole evidence text, so a failure shows what was there.
            for (phrase in listOf("'state bank'", "'block'", "'do not tell'", "'otp'", "'account'", "Risk: 98%")) {
                assertTrue(evidence, evidence.contains(phrase))
            }

            overlay.findViewById<Button>(button).performClick()
            // The overlay is gone from the window manager, so the next round again finds exactly
            // one.
            assertTrue(overlays().isEmpty())
            assertTrue(shadowOf(service).isStoppedBySelf)
        }
    }
}
