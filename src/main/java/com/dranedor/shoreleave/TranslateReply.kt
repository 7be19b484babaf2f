/*
 * Sends the received string back to request id as {"text": ...} on each call.
 */
package com.dranedor.shoreleave

import org.json.JSONObject

class TranslateReply(private val activity: MainActivity, private val id: String) : (String) -> Unit {
    override operator fun invoke(text: String) {
        activity.reply(id, JSONObject().put("text", text))
    }
}
