package com.ralsavel.guardian

import android.app.Service
import android.content.Intent
import android.os.IBinder

class DemoCallService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
