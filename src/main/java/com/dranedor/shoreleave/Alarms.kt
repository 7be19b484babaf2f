/*
 * Schedules each {at, tag, title, body} item as an alarm at its epoch ms time; AlarmReceiver then
 * shows its notice. One alarm a tag: a later item with the same tag replaces it.
 */
package com.dranedor.shoreleave

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import org.json.JSONObject

object Alarms {
    /** Returns whether the alarms are exact, which the user may deny. */
    fun schedule(c: Context, list: List<JSONObject>): Boolean {
        val manager = c.getSystemService(AlarmManager::class.java)!!
        val exact = manager.canScheduleExactAlarms()
        for (o in list) {
            val tag = o.optString("tag")
            val intent = Intent(c, AlarmReceiver::class.java).putExtra("tag", tag)
                .putExtra("title", o.optString("title")).putExtra("body", o.optString("body"))
            val pi = PendingIntent.getBroadcast(c, tag.hashCode(), intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            if (exact) manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, o.getLong("at"), pi)
            else manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, o.getLong("at"), pi)
        }
        return exact
    }
}
