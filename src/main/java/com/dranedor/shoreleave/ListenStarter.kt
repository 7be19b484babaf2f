/*
 * Deferred action that calls activity.startListening with the stored id and lang when invoked.
 */
package com.dranedor.shoreleave

class ListenStarter(
    private val activity: MainActivity,
    private val id: String,
    private val lang: String,
) : () -> Unit {
    override operator fun invoke() = activity.startListening(id, lang)
}
