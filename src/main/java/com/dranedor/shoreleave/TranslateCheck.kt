/*
 * Checks that languages f and t both have downloaded models. It then translates text and replies
 * with either the result or an error.
 */
package com.dranedor.shoreleave

import com.google.mlkit.nl.translate.TranslateRemoteModel
import org.json.JSONArray

class TranslateCheck(
    private val f: String,
    private val t: String,
    private val activity: MainActivity,
    private val id: String,
    private val text: String,
) : (Set<TranslateRemoteModel>) -> Unit {
    override operator fun invoke(downloaded: Set<TranslateRemoteModel>) {
        // en counts as present without a download, so en to fr needs only fr.
        val langs = downloaded.map { it.language }.toSet() + "en"
        val missing = listOf(f, t).filter { it !in langs }
        if (missing.isNotEmpty()) {
            activity.reply(id, activity.err("model_missing")
                .put("missing", JSONArray(missing)))
            return
        }
        val translator = activity.translatorFor(f, t)
        // On failure the reply is translate: plus the exception message, which is empty when the
        // message is null.
        translator.translate(text)
            .addOnSuccessListener(TranslateReply(activity, id))
            .addOnFailureListener { activity.reply(id, activity.err("translate:${it.message ?: ""}")) }
    }
}
