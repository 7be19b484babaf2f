/*
 * Replies to request id with {"ok": true} each time it is invoked; the Void argument is ignored.
 */
package com.dranedor.shoreleave

import org.json.JSONObject

class DeleteModelReply(private val activity: MainActivity, private val id: String) : (Void?) -> Unit {
    override operator fun invoke(v: Void?) {
        activity.reply(id, JSONObject().put("ok", true))
    }
}
