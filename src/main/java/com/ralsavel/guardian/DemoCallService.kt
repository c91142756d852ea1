/*
 * Runs a scripted demo call. onStartCommand puts the service in the foreground with an ongoing
 * notification, then posts one main-thread callback per DEMO_SCRIPT line, and each callback hands
 * onCallerSpeech the lines heard so far. Each callback rescores that prefix with
 * LocalScamDetector.evaluate. The first alerting verdict inflates the overlay and vibrates once,
 * and later alerts only rewrite its evidence text. The overlay field and the handler's queue are
 * the shared state: endDemo clears both. It runs from a button click, followed by stopSelf, and
 * again from onDestroy, where it finds nothing left to remove.
 */
package com.ralsavel.guardian

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView

/**
 * The demo scam call that the Shield Settings dialog starts. It plays LocalScamDetector.DEMO_SCRIPT as the
 * caller's speech, one line every few seconds, and scores the call after each line. The first alert
 * vibrates by tier and shows the stealth alert overlay; either of its buttons closes it and ends the demo.
 */
class DemoCallService : Service() {

    companion object {
        private const val CHANNEL_ID = "ralsavel_demo_call"
        private const val NOTIFICATION_ID = 4001
        private const val LINE_GAP_MS = 3000L
    }

    /**
     * Bound to the main looper so the scheduled script lines run on the UI thread, where the
     * overlay view is created and edited; endDemo cancels everything queued on it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Non-null exactly while the overlay is attached to the window manager; onCallerSpeech uses it
     * to tell a first alert from a later one.
     */
    private var overlay: View? = null

    /**
     * Started only, never bound, so no binder is returned.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Any other or missing action starts nothing and never calls startForeground.
        if (intent?.getStringExtra("action") == "START_DEMO") {
            startForeground(NOTIFICATION_ID, guardingNotification())
            for (heard in 1..LocalScamDetector.DEMO_SCRIPT.size) {
                // Callback n fires n × LINE_GAP_MS after the start and sees the first n lines. For
                // example, the third fires at 9000 ms with lines one to three, so the transcript
                // grows by one line per tick. All callbacks are posted at once here.
                handler.postDelayed({ onCallerSpeech(LocalScamDetector.DEMO_SCRIPT.take(heard)) }, LINE_GAP_MS * heard)
            }
        }
        // Not restarted if the system kills it; the pending callbacks go with the process.
        return START_NOT_STICKY
    }

    private fun guardingNotification(): Notification {
        // From API 26 a notification must name an existing channel, so the channel is created
        // before the builder that uses it; creating it again on a later start does not add a
        // second one.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Demo call", NotificationManager.IMPORTANCE_LOW)
            )
            Notification.Builder(this, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }
        // Ongoing, so the user cannot swipe it away while the service is in the foreground.
        return builder.setSmallIcon(R.drawable.ic_stat_shield)
            .setContentTitle("RalsaVel is guarding a demo call")
            .setContentText("Watch for the vibration and the warning")
            .setOngoing(true)
            .build()
    }

    private fun onCallerSpeech(callerSpeechSoFar: List<String>) {
        val verdict = LocalScamDetector.evaluate(callerSpeechSoFar)
        // Lines that do not raise an alert change nothing on screen.
        if (!verdict.alertTriggered) return
        // Only the branch that creates the overlay vibrates, so the haptic pattern plays once per
        // demo even if several lines alert.
        val view = overlay ?: showOverlay().also { vibrate(LocalScamDetector.hapticFor(verdict.tier)) }
        // One evidence phrase per line with the score last; two phrases and a score of 98 give
        // three lines ending in "Risk: 98%".
        view.findViewById<TextView>(R.id.tvEvidence).text =
            (verdict.evidencePhrases + "Risk: ${verdict.riskScore}%").joinToString("\n")
    }

    private fun vibrate(pattern: LongArray) {
        // A missing vibrator service gives null, and the safe calls below then skip vibrating.
        val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Repeat index -1 plays the waveform once instead of looping.
            vibrator?.vibrate(VibrationEffect.createWaveform(pattern, -1))
        } else {
            @Suppress("DEPRECATION")
            vibrator?.vibrate(pattern, -1)
        }
    }

    private fun showOverlay(): View {
        val view = LayoutInflater.from(this).inflate(R.layout.stealth_alert_overlay, null)
        // Both buttons share one listener: first cancel the script and remove the overlay, then
        // stop the service.
        val close = View.OnClickListener { endDemo(); stopSelf() }
        view.findViewById<Button>(R.id.btnCutCall).setOnClickListener(close)
        view.findViewById<Button>(R.id.btnDismiss).setOnClickListener(close)
        @Suppress("DEPRECATION")
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            else WindowManager.LayoutParams.TYPE_PHONE
        // Full width and only as tall as its content; FLAG_NOT_FOCUSABLE keeps key input with the
        // app below.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            type,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )
        params.gravity = Gravity.TOP
        // Adding a window of this type needs the draw-over-apps permission.
        getSystemService(WindowManager::class.java).addView(view, params)
        overlay = view
        return view
    }

    /** Stops the script and removes the overlay. */
    private fun endDemo() {
        // A null token removes every pending callback, so no later script line can show the
        // overlay again after the demo ends.
        handler.removeCallbacksAndMessages(null)
        overlay?.let { getSystemService(WindowManager::class.java).removeView(it) }
        // Cleared so a second call, as from onDestroy after a button click, does not remove the
        // same view twice.
        overlay = null
    }

    override fun onDestroy() {
        // Covers a stop that did not come from the overlay buttons.
        endDemo()
        super.onDestroy()
    }
}
