// Shows the notice that Alarms scheduled.
package com.dranedor.shoreleave

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import org.json.JSONObject

/**
 * Turns a fired alarm back into a notice: the "notice" extra carries the JSON object that Alarms
 * stored.
 */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing extra throws here, and absent fields become empty strings through optString.
        val o = JSONObject(intent.getStringExtra("notice")!!)
        PortNotice.show(context, o.optString("tag"), o.optString("title"), o.optString("body"))
    }
}
