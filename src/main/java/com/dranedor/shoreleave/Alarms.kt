// Schedules each {at, tag, title, body} as an alarm at epoch ms at; AlarmReceiver shows it.
package com.dranedor.shoreleave

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import org.json.JSONObject

object Alarms {
    fun schedule(c: Context, list: List<JSONObject>): Boolean {
        val manager = c.getSystemService(AlarmManager::class.java)!!
        // When exact alarms are not allowed, the inexact call is used instead, and the return
        // value tells the caller which kind was set.
        val exact = manager.canScheduleExactAlarms()
        for (o in list) {
            val intent = Intent(c, AlarmReceiver::class.java).putExtra("notice", o.toString())
            // The request code is the tag's hash, so with FLAG_UPDATE_CURRENT a later alarm with
            // the same tag replaces the earlier one instead of adding another.
            val pi = PendingIntent.getBroadcast(c, o.optString("tag").hashCode(), intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            if (exact) manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, o.getLong("at"), pi)
            else manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, o.getLong("at"), pi)
        }
        return exact
    }
}
