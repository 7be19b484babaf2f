// Shows the notice that Alarms scheduled.
package com.dranedor.shoreleave

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        PortNotice.show(context, intent.getStringExtra("tag") ?: "", intent.getStringExtra("title") ?: "",
            intent.getStringExtra("body") ?: "")
    }
}
