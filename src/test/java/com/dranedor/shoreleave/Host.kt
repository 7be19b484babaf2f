/*
 * Provides test helpers that start MainActivity under Robolectric and read its replies back out of
 * the WebView. A reply is found by idling the main looper and taking the last script the WebView
 * evaluated, so answer sees only the most recent onReply.
 */
package com.dranedor.shoreleave

import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.RECORD_AUDIO
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import android.view.ViewGroup
import android.webkit.WebView
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

fun startApp(): MainActivity {
    // Granting both permissions first lets withPermission run actions without waiting.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO, POST_NOTIFICATIONS)
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun MainActivity.lastReply(): String? {
    idle()
    val web = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    return shadowOf(web).lastEvaluatedJavascript
}

/**
 * Takes the JSON after the first comma of onReply(id,json), so ids must contain no comma.
 */
fun MainActivity.answer() = JSONObject(lastReply()!!.substringAfter(',').removeSuffix(")"))

/**
 * Every ask uses id 0.
 */
fun MainActivity.ask(method: String, args: String = "{}") = call("0", method, args).let { answer() }

fun recognizer() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

fun hear(text: String) = recognizer().triggerOnResults(
    Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) })
