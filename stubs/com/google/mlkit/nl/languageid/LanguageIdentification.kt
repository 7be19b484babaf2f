/*
 * Stand-in for ML Kit's language identification: hands on to the optimaize language detector.
 */
package com.google.mlkit.nl.languageid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.optimaize.langdetect.LanguageDetectorBuilder
import com.optimaize.langdetect.ngram.NgramExtractors
import com.optimaize.langdetect.profiles.LanguageProfileReader

object LanguageIdentification {
    @JvmStatic
    fun getClient() = LanguageIdentifier
}

object LanguageIdentifier {
    private val detector by lazy {
        LanguageDetectorBuilder.create(NgramExtractors.standard())
            .withProfiles(LanguageProfileReader().readAllBuiltIn()).build()
    }

    /** "und" when it cannot tell. */
    fun identifyLanguage(text: String): Task<String> =
        Tasks.forResult(detector.detect(text).orNull()?.language ?: "und")
}
