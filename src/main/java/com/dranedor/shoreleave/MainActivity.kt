/*
 * The app's one screen: a page calling app.call(id, method, args) and answered by onReply(id, json).
 */
package com.dranedor.shoreleave

import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.languageid.LanguageIdentification
import com.google.mlkit.nl.translate.TranslateRemoteModel
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.Translator
import com.google.mlkit.nl.translate.TranslatorOptions
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * Hosts the page in a WebView and answers each app.call request through reply(id, json), often
 * later, from a task, recognizer or permission callback that is handed this activity and the id.
 */
class MainActivity : Activity() {
    private lateinit var web: WebView
    private lateinit var tts: TextToSpeech
    /**
     * Maps a permission request code to the action waiting on its answer; withPermission fills it
     * and onRequestPermissionsResult empties it.
     */
    private val pending = HashMap<Int, () -> Unit>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        // Page script sees this activity as app, but only methods marked @JavascriptInterface can
        // be invoked from it, which here means only call.
        web.addJavascriptInterface(this, "app")
        web.loadUrl("file:///android_asset/index.html")
        setContentView(web)
        // The init callback ignores its status, so voices may be null or empty until the engine is
        // ready; hence the orEmpty calls below.
        tts = TextToSpeech(this) {}
    }

    /**
     * Invoked on a WebView background thread; runOnUiThread moves the work to the UI thread, so
     * pending, the recognizers and tts are only touched from that thread.
     */
    @JavascriptInterface
    fun call(id: String, method: String, args: String) = runOnUiThread {
        val a = JSONObject(args)
        val lang = a.optString("lang")
        val models = RemoteModelManager.getInstance()
        // Every method except license and activate is refused while there is no valid, unexpired
        // key and now has reached the trial end; trialEnd also stores the start it computes.
        if (method != "license" && method != "activate" && exp() == null &&
            System.currentTimeMillis() >= trialEnd()) {
            reply(id, err("license"))
            return@runOnUiThread
        }
        // For license, trial counts whole days left, rounded down and never negative: 13.5 days
        // left gives 13, and a past end gives 0. A null exp drops the key, since org.json removes
        // a key that is put with null.
        when (method) {
            "license" -> exp().let { e -> reply(id, JSONObject().put("device", device()).put("licensed", e != null)
                .put("exp", e).put("trial", maxOf(0, (trialEnd() - System.currentTimeMillis()) / DAY))) }
            "activate" -> {
                // verify gives the key's expiry string or null; a key is saved only after passing
                // both checks, so exp() can re-verify it on later calls.
                val e = LicenseCore.verify(a.optString("name"), a.optString("key"), device())
                when {
                    e == null -> reply(id, err("bad_key"))
                    LicenseCore.expired(e, System.currentTimeMillis()) -> reply(id, err("expired"))
                    else -> {
                        prefs().edit().putString("name", a.optString("name")).putString("key", a.optString("key")).apply()
                        reply(id, JSONObject().put("licensed", true).put("exp", e))
                    }
                }
            }
            "models" -> models.getDownloadedModels(TranslateRemoteModel::class.java).addOnSuccessListener(ModelsReply(this, id))
            "download" -> models.download(TranslateRemoteModel.Builder(lang).build(), DownloadConditions.Builder().build())
                .addOnSuccessListener(DownloadReply(this, id))
            "deleteModel" -> models.deleteDownloadedModel(TranslateRemoteModel.Builder(lang).build())
                .addOnSuccessListener(DeleteModelReply(this, id))
            "translate" -> models.getDownloadedModels(TranslateRemoteModel::class.java)
                .addOnSuccessListener(TranslateCheck(a.optString("from"), a.optString("to"), this, id, a.optString("text")))
            "identify" -> LanguageIdentification.getClient().identifyLanguage(a.optString("text"))
                .addOnSuccessListener(IdentifyReply(this, id))
            "listen" -> withPermission(RECORD_AUDIO,
                if (a.optBoolean("offline")) ListenOfflineStarter(this, id, lang) else ListenStarter(this, id, lang))
            "speechSupport" -> {
                val recognizer = SpeechRecognizer.createSpeechRecognizer(this)
                val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang)
                val finish = FinishOnce(Ref.BooleanRef(), this, id)
                // If nothing has answered within 3000 ms, finish is called with unknown; the test
                // expects that state when the recognizer stays silent.
                Handler(Looper.getMainLooper()).postDelayed({ finish("unknown") }, 3000)
                recognizer.checkRecognitionSupport(intent, mainExecutor,
                    RecognitionSupportListener(a.optBoolean("download"), recognizer, intent, finish, this, lang))
            }
            "voices" -> reply(id, JSONObject().put("voices", JSONArray(
                tts.voices.orEmpty().sortedWith(compareBy(VoiceNetworkKey, VoiceNameKey)).map {
                    // Order comes from the two keys; the test expects voices that need no network
                    // first, then ordering by name.
                    JSONObject().put("name", it.name).put("lang", it.locale.toLanguageTag())
                        .put("network", it.isNetworkConnectionRequired)
                })))
            "speak" -> {
                // An unknown or missing voice name leaves the current voice in place.
                tts.voices.orEmpty().find { it.name == a.optString("voice") }?.let { tts.voice = it }
                // QUEUE_FLUSH drops anything still queued. SUCCESS means only that the text was
                // queued, not that it was spoken. The request id serves as the utterance id.
                reply(id, JSONObject().put("ok",
                    tts.speak(a.optString("text"), TextToSpeech.QUEUE_FLUSH, null, id) == TextToSpeech.SUCCESS))
            }
            "notify" -> withPermission(POST_NOTIFICATIONS, NotifyRunner(
                NotifyGo(this, id, a.optString("tag"), a.optString("title"), a.optString("body"))))
            "setAlarms" -> {
                val alarms = a.getJSONArray("alarms")
                // Copies the alarms array into a list, in order, before the permission check can
                // defer the work.
                val list = List(alarms.length()) { alarms.getJSONObject(it) }
                withPermission(POST_NOTIFICATIONS, SetAlarmsRunner(SetAlarmsGo(this, list, id)))
            }
            else -> reply(id, err("unknown_method"))
        }
    }

    /**
     * The id is quoted as a JavaScript string literal, and the object is inserted as its JSON
     * text, which is also a valid script object literal. Posting to the UI thread lets this be
     * called from any thread.
     */
    fun reply(id: String, o: JSONObject) =
        runOnUiThread { web.evaluateJavascript("onReply(${JSONObject.quote(id)},$o)", null) }

    fun err(code: String): JSONObject = JSONObject().put("error", code)

    /**
     * Compares only the part before the first - or _, ignoring case: en-US and EN_gb match, but en
     * and eng do not.
     */
    fun sameLang(a: String, b: String) = a.split('-', '_')[0].equals(b.split('-', '_')[0], ignoreCase = true)

    fun translatorFor(f: String, t: String): Translator =
        Translation.getClient(TranslatorOptions.Builder().setSourceLanguage(f).setTargetLanguage(t).build())

    /**
     * attempt counts busy retries, and online sets EXTRA_PREFER_OFFLINE; each attempt uses a new
     * recognizer, which is destroyed on its result or error.
     */
    fun startListening(id: String, lang: String, attempt: Int = 0, online: Boolean = true) {
        val recognizer = SpeechRecognizer.createSpeechRecognizer(this)
        recognizer.setRecognitionListener(object : RecognitionListener {
            override fun onResults(results: Bundle) {
                recognizer.destroy()
                val heard = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                // With no hypotheses, the reply text is empty.
                reply(id, JSONObject().put("text", heard?.firstOrNull() ?: ""))
            }
            override fun onError(error: Int) {
                recognizer.destroy()
                // A busy recognizer is retried with the same id and mode from attempts 0 and 1; a
                // third busy error, like any other error, is replied as listen:<code>.
                if (error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY && attempt < 2) {
                    startListening(id, lang, attempt + 1, online)
                } else reply(id, err("listen:$error"))
            }
            // The remaining callbacks are required by the interface and do nothing.
            override fun onReadyForSpeech(params: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rms: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onPartialResults(partial: Bundle?) {}
            override fun onEvent(type: Int, params: Bundle?) {}
        })
        recognizer.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, !online))
    }

    private fun withPermission(p: String, go: () -> Unit) {
        // When the permission is already granted, the action runs at once, on this thread.
        if (checkSelfPermission(p) == PERMISSION_GRANTED) return go()
        // The next code is one past the highest waiting code, or 1 when none wait: with 1 and 3
        // waiting it is 4, and a freed code can be reused.
        val code = (pending.keys.maxOrNull() ?: 0) + 1
        pending[code] = go
        requestPermissions(arrayOf(p), code)
    }

    override fun onRequestPermissionsResult(code: Int, permissions: Array<String>, results: IntArray) {
        // The action runs whatever the result, granted or denied; an unknown code does nothing.
        pending.remove(code)?.invoke()
    }

    private fun prefs() = getSharedPreferences("license", MODE_PRIVATE)

    /**
     * A missing ANDROID_ID is passed on as an empty string.
     */
    private fun device() =
        LicenseCore.deviceCodeFrom(Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "")

    /**
     * Gives the expiry of the stored key when it verifies for this device and has not expired,
     * else null; a missing name or key is read as an empty string.
     */
    private fun exp(): String? {
        return LicenseCore.verify(prefs().getString("name", "")!!, prefs().getString("key", "")!!, device())
            ?.takeUnless { LicenseCore.expired(it, System.currentTimeMillis()) }
    }

    private fun trialEnd(): Long {
        // The tests expect earliestStart(10, [0, 7, 5, 11]) to give 5 and earliestStart(10, [0,
        // 11]) to give 10, so an unset 0 and later times are skipped and now is the fallback.
        // Storing the result keeps the start from moving later.
        val first = LicenseCore.earliestStart(System.currentTimeMillis(),
            listOf(prefs().getLong("first", 0), packageManager.getPackageInfo(packageName, 0).firstInstallTime))
        prefs().edit().putLong("first", first).apply()
        return first + 14 * DAY
    }

    private companion object {
        /**
         * One day in milliseconds: 24 × 60 × 60 × 1000.
         */
        const val DAY = 86_400_000L
    }
}
