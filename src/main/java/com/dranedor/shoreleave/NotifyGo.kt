/*
 * Shows a notice through PortNotice.show and replies {"ok": result} to request id.
 */
package com.dranedor.shoreleave

import org.json.JSONObject

class NotifyGo(
    private val activity: MainActivity,
    private val id: String,
    private val tag: String,
    private val title: String,
    private val body: String,
) : () -> Unit {
    override operator fun invoke() {
        // The tag is cut to its first 40 characters; shorter tags pass unchanged.
        val ok = PortNotice.show(activity, tag.take(40), title, body)
        activity.reply(id, JSONObject().put("ok", ok))
    }
}
