/*
 * Replies to request id with {"ok": true} on each invocation, discarding the Void argument.
 */
package com.dranedor.shoreleave

import org.json.JSONObject

class DownloadReply(private val activity: MainActivity, private val id: String) : (Void?) -> Unit {
    override operator fun invoke(v: Void?) {
        activity.reply(id, JSONObject().put("ok", true))
    }
}
