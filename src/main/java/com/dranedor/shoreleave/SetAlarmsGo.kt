/*
 * Schedules the given alarm objects through Alarms.schedule, then replies to request id with ok
 * and the returned exact value.
 */
package com.dranedor.shoreleave

import org.json.JSONObject

class SetAlarmsGo(
    private val activity: MainActivity,
    private val list: List<JSONObject>,
    private val id: String,
) : () -> Unit {
    override operator fun invoke() {
        val exact = Alarms.schedule(activity, list)
        // ok is always true here; only exact carries the scheduling result.
        activity.reply(id, JSONObject().put("ok", true).put("exact", exact))
    }
}
