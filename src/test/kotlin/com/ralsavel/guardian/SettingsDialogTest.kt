/*
 * Robolectric tests of the shield settings dialog, opened from the floating pill or the bridge.
 * The dialog shows saved state (guardian switch, banking-app box, server address), a checklist row
 * per device check and a readiness line. Each row has an icon and, when it needs action, a fix
 * button. Changes are saved as soon as they are made, and the pill follows them. A fix button asks
 * Android for one permission, opens a settings page, requests the call-screening role, or, after a
 * denial, offers the app's own settings page.
 */
package com.ralsavel.guardian

import android.Manifest
import android.app.AlertDialog
import android.app.role.RoleManager
import android.content.Context
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class SettingsDialogTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val activity: MainActivity get() = controller.get()
    private val prefs get() = activity.getSharedPreferences("ralsavel_prefs", Context.MODE_PRIVATE)
    private val pill get() = activity.findViewById<TextView>(R.id.tvPillText).text.toString()

    /**
     * The newest dialog is the one the click just opened.
     */
    private fun openFromPill(): AlertDialog {
        activity.findViewById<View>(R.id.btnFloatingShield).performClick()
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /**
     * Each checklist row is a LinearLayout: icon text first, then a column of labels, then the fix
     * button if the row has one.
     */
    private fun AlertDialog.rows() = findViewById<LinearLayout>(R.id.checklist).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) as LinearLayout }
    }
    private fun LinearLayout.icon() = (getChildAt(0) as TextView).text.toString()
    /**
     * getChildAt gives null past the last child, so a row without a fix button yields null.
     */
    private fun LinearLayout.fix() = getChildAt(2) as Button?
    private fun AlertDialog.readiness() = findViewById<TextView>(R.id.tvReadiness).text.toString()

    /**
     * Grants every required check; the optional hang-up stays missing.
     */
    private fun grantAll() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS)
        ShadowSettings.setCanDrawOverlays(true)
    }

    @Test
    fun opensFromPillAndBridgeWithSavedStateAndChecklist() {
        controller.setup()
        // Saved before opening so the dialog starts from these values; the trailing slash is
        // dropped in the field.
        prefs.edit().putBoolean("banking_app_open", true).putString("server_url", "http://backend.test/").commit()
        val dialog = openFromPill()
        assertTrue(dialog.isShowing)
        assertTrue(dialog.findViewById<Switch>(R.id.switchGuardian).isChecked)
        assertTrue(dialog.findViewById<CheckBox>(R.id.cbBankingApp).isChecked)
        assertEquals("http://backend.test", dialog.findViewById<EditText>(R.id.etServerUrl).text.toString())

        // mic, phone, overlay, notifications: required and missing; hang-up: optional, missing; role: not offered
        val rows = dialog.rows()
        // Icons: ✗ for a required check that fails, ! for an optional one, ✓ when it passes.
        assertEquals(listOf("✗", "✗", "✗", "✗", "!", "✓"), rows.map { it.icon() })
        assertEquals(listOf(true, true, true, true, true, false), rows.map { it.fix() != null })
        // The label sits first in the row's middle column.
        assertEquals("Hang up for you (optional)", ((rows[4].getChildAt(1) as LinearLayout).getChildAt(0) as TextView).text)
        assertEquals("Setup needed: 4 permission(s) missing", dialog.readiness())

        dialog.findViewById<Button>(R.id.btnCloseDialog).performClick()
        assertFalse(dialog.isShowing)

        val bridge = shadowOf(activity.findViewById<WebView>(R.id.webView))
            .getJavascriptInterface("RalsaVelAndroid") as MainActivity.AndroidWebInterface
        // The bridge opens a new dialog rather than showing the closed one again.
        bridge.openShieldSettings()
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().let { it !== dialog && it.isShowing })
    }

    @Test
    fun switchSavesAndReadinessAndPillFollow() {
        controller.setup()
        val dialog = openFromPill()
        val switch = dialog.findViewById<Switch>(R.id.switchGuardian)
        // Turning the switch off is saved at once and takes precedence over missing permissions in
        // both the readiness line and the pill.
        switch.performClick()
        assertFalse(prefs.getBoolean("guardian_enabled", true))
        assertEquals("RalsaVel is switched off", dialog.readiness())
        assertEquals("Shield Off", pill)

        grantAll()
        // Back on with all required checks passed gives the ready text; the missing optional
        // hang-up does not block it.
        switch.performClick()
        assertTrue(prefs.getBoolean("guardian_enabled", false))
        assertEquals("Ready — RalsaVel will guard your next phone call", dialog.readiness())
        assertEquals("Shield Active", pill)
    }

    @Test
    fun bankingAppBoxIsSavedAndShownAgain() {
        controller.setup()
        // The box is saved on click, before the dialog is dismissed.
        openFromPill().apply { findViewById<CheckBox>(R.id.cbBankingApp).performClick() }.dismiss()
        assertTrue(prefs.getBoolean("banking_app_open", false))
        assertTrue(openFromPill().findViewById<CheckBox>(R.id.cbBankingApp).isChecked)
    }

    @Test
    fun recheckAsksAgainAndRefreshesTheList() {
        controller.setup()
        val dialog = openFromPill()
        // Granted only after the dialog opened, so the mic row still shows ✗ until Recheck.
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        dialog.findViewById<Button>(R.id.btnRecheck).performClick()
        // Recheck asks again only for what is still missing; overlay access is no runtime
        // permission and is not in the request.
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        assertEquals(listOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ANSWER_PHONE_CALLS,
            Manifest.permission.POST_NOTIFICATIONS), asked)
        // The list is rebuilt, and the mic row now passes without a fix button.
        assertEquals("✓", dialog.rows()[0].icon())
        assertEquals(null, dialog.rows()[0].fix())
    }

    @Test
    fun fixButtonsAskForEachPermissionOpenOverlaySettingsAndRequestTheRole() {
        controller.setup()
        listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.ANSWER_PHONE_CALLS).forEach { shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(it, true) }
        // An available call-screening role turns the role row into a fixable optional one.
        shadowOf(activity.getSystemService(RoleManager::class.java)).addAvailableRole(RoleManager.ROLE_CALL_SCREENING)
        val rows = openFromPill().rows()
        assertEquals("!", rows[5].icon())

        // Rows 0, 1, 3 and 4 are the runtime permissions; each click asks for exactly one.
        val asked = listOf(0, 1, 3, 4).map { row ->
            rows[row].fix()!!.performClick()
            shadowOf(activity).lastRequestedPermission.requestedPermissions.single()
        }
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ANSWER_PHONE_CALLS), asked)
        // The overlay row opens the system page for drawing over other apps.
        rows[2].fix()!!.performClick()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).nextStartedActivityForResult.intent.action)
        rows[5].fix()!!.performClick()
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun fixAfterADenialLeadsToTheAppSettings() {
        controller.setup() // the start asked once; Android now shows no prompt
        openFromPill().rows()[0].fix()!!.performClick()
        val prompt = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Permission required", shadowOf(prompt).title)
        // Clears activities started earlier, so the next one read is the settings page.
        shadowOf(activity).clearNextStartedActivities()
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs work queued by the button click.
        shadowOf(Looper.getMainLooper()).idle()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The app's own details page, addressed by its package.
        assertEquals("package:com.ralsavel.guardian", settings.dataString)
    }
}
