/*
 * Forwards a language code string to request id as {"lang": code}, with no checking of its value.
 */
package com.dranedor.shoreleave

import org.json.JSONObject

class IdentifyReply(private val activity: MainActivity, private val id: String) : (String) -> Unit {
    override operator fun invoke(lang: String) {
        activity.reply(id, JSONObject().put("lang", lang))
    }
}
