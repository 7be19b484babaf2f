/*
 * Replies {"state": ...} to request id at most once. A shared BooleanRef is set before the reply,
 * so every later call that shares the same flag is dropped.
 */
package com.dranedor.shoreleave

import kotlin.jvm.internal.Ref
import org.json.JSONObject

class FinishOnce(
    private val done: Ref.BooleanRef,
    private val activity: MainActivity,
    private val id: String,
) : (String) -> Unit {
    override operator fun invoke(state: String) {
        if (!done.element) {
            done.element = true
            activity.reply(id, JSONObject().put("state", state))
        }
    }
}
