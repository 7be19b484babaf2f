/*
 * Stand-in for ML Kit's translation: marks the text, "[fr] text"; fails without the models.
 */
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.RemoteModelManager

data class TranslateRemoteModel(val language: String) {
    class Builder(private val language: String) {
        fun build() = TranslateRemoteModel(language)
    }
}

class TranslatorOptions(val sourceLanguage: String, val targetLanguage: String) {
    class Builder {
        private var source = ""
        private var target = ""
        fun setSourceLanguage(l: String) = apply { source = l }
        fun setTargetLanguage(l: String) = apply { target = l }
        fun build() = TranslatorOptions(source, target)
    }
}

object Translation {
    @JvmStatic
    fun getClient(options: TranslatorOptions) = Translator(options)
}

class Translator(private val options: TranslatorOptions) {
    fun translate(text: String): Task<String> {
        val downloaded = RemoteModelManager.getInstance().getDownloadedModels(TranslateRemoteModel::class.java)
            .result.map { it.language } + "en"
        val missing = listOf(options.sourceLanguage, options.targetLanguage) - downloaded
        // Gives the text unchanged behind a [target] tag, where ML Kit's translator returns a real
        // translation.
        return if (missing.isEmpty()) Tasks.forResult("[${options.targetLanguage}] $text")
        else Tasks.forException(IllegalStateException("no model for ${missing.joinToString()}"))
    }
}
