// Posts one port notice under its tag.
package com.dranedor.shoreleave

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

object PortNotice {
    fun show(c: Context, tag: String, title: String, body: String): Boolean {
        val manager = c.getSystemService(NotificationManager::class.java)!!
        // Returns false without posting when the user has turned notifications off; the test
        // expects notify to answer ok false then.
        if (!manager.areNotificationsEnabled()) return false
        val name = c.getString(R.string.app_name)
        // Re-creating an existing channel only updates its name, so this can run on every call.
        manager.createNotificationChannel(NotificationChannel("port", name, NotificationManager.IMPORTANCE_DEFAULT))
        // The tag plus the fixed id 0 identify the notice, so a second notice with the same tag
        // replaces the first.
        manager.notify(tag, 0, Notification.Builder(c, "port").setSmallIcon(R.drawable.ic_stat_ship)
            .setColor(c.getColor(R.color.navy)).setContentTitle(title).setContentText(body).build())
        return true
    }
}
