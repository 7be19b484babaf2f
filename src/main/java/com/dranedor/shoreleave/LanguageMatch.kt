/*
 * Predicate that is true when any code in the list matches lang according to activity.sameLang. It
 * is false for an empty list.
 */
package com.dranedor.shoreleave

class LanguageMatch(private val activity: MainActivity, private val lang: String) :
    (List<String>) -> Boolean {
    override operator fun invoke(l: List<String>): Boolean = l.any { activity.sameLang(it, lang) }
}
