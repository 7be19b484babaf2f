/*
 * Maps the speech recognizer's on-device support for lang to a state string passed to finish. The
 * checks run in priority order: installed, then pending, then supported, else unsupported. A
 * supported language that is not yet installed starts a model download only when download is true.
 */
package com.dranedor.shoreleave

import android.content.Intent
import android.speech.RecognitionSupport
import android.speech.RecognitionSupportCallback
import android.speech.SpeechRecognizer

class RecognitionSupportListener(
    private val download: Boolean,
    private val recognizer: SpeechRecognizer,
    private val intent: Intent,
    private val finish: (String) -> Unit,
    private val activity: MainActivity,
    private val lang: String,
) : RecognitionSupportCallback {
    override fun onSupportResult(support: RecognitionSupport) {
        val has = LanguageMatch(activity, lang)
        val state = when {
            has(support.installedOnDeviceLanguages) -> "installed"
            has(support.pendingOnDeviceLanguages) -> "pending"
            has(support.supportedOnDeviceLanguages) ->
                if (download) {
                    // If triggering the download throws, the state falls back to available instead
                    // of failing.
                    try { recognizer.triggerModelDownload(intent); "started" }
                    catch (e: Exception) { "available" }
                } else "available"
            else -> "unsupported"
        }
        finish(state)
    }
    /**
     * Only the two language errors map to unsupported; any other error code gives unknown.
     */
    override fun onError(error: Int) =
        finish(
            when (error) {
                SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED,
                SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE -> "unsupported"
                else -> "unknown"
            },
        )
}
