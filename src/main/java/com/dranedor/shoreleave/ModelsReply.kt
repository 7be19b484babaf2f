/*
 * Replies to request id with {"langs": [...]}, holding the language code of each ML Kit
 * TranslateRemoteModel given.
 */
package com.dranedor.shoreleave

import com.google.mlkit.nl.translate.TranslateRemoteModel
import org.json.JSONArray
import org.json.JSONObject

class ModelsReply(private val activity: MainActivity, private val id: String) :
    (Set<TranslateRemoteModel>) -> Unit {
    override operator fun invoke(models: Set<TranslateRemoteModel>) {
        // Array order is the set's iteration order.
        val langs = JSONArray(models.map { it.language })
        activity.reply(id, JSONObject().put("langs", langs))
    }
}
