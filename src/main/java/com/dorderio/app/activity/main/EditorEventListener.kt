package com.dorderio.app.activity.main

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.internal.StabilityInferred
import com.dorderio.app.network.formatErrorLog
import com.dorderio.app.network.formatLog
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.valueOrNull
import com.dorderio.core.util.verbose
import java.util.Random
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * Dispatches incoming editor messages to the callbacks and listeners registered for their event name.
 */
@StabilityInferred(parameters = 0)
class EditorEventListener {

    private val listenerLock = Any()
    private val callbackLock = Any()

    /**
     * Keyed by event name and then by callback key. A key starting with "once" marks a callback
     * that is removed after its first run.
     */
    private val callbacksByEvent = mutableMapOf<String, MutableMap<String, (JSONObject?, JSONArray?, String?) -> Unit>>()
    private val listenersByEvent = mutableMapOf<String, (String, String, JSONObject?, JSONArray?, String?) -> Unit>()

    /**
     * Runs on the main thread while holding listenerLock. The lock is reentrant, so a callback or
     * listener can still register or remove others during a dispatch; the loops walk copies.
     */
    private fun dispatchEventToListeners(eventName: String, jParams: Ref.ObjectRef<JSONObject?>,aParams: Ref.ObjectRef<JSONArray?>, sParams: Ref.ObjectRef<String?>, text: String) {
        synchronized(listenerLock) {

            val callbacks = callbacksByEvent[eventName]?.entries?.toList()?.iterator()
            while(callbacks?.hasNext() == true) {
                val callbackPair = callbacks.next()
                val callback = callbackPair.value
                callback.invoke(jParams.element, aParams.element, sParams.element)
                // The loop walks a copy of the entries, so the entry is dropped from the live map
                // without a concurrent modification error.
                if (callbackPair.key.contains("once")) {
                    callbacksByEvent[eventName]?.remove(callbackPair.key)
                }
            }

            // Listeners match by substring, so a listener for "save" also gets "autosave". Unlike
            // callbacks, they stay registered after firing.
            listenersByEvent.toList().forEach { (name, listener) ->
                if (eventName.contains(name)) {
                    listener.invoke(eventName, text, jParams.element, aParams.element, sParams.element)
                }
            }
        }
    }



    private fun invokeCallback(callback: (JSONObject?, JSONArray?, String?) -> Unit, jParams: JSONObject?,aParams: JSONArray?, sParams: String?) {
        synchronized(callbackLock) {
            callback.invoke(jParams, aParams, sParams)
        }
    }

    private fun putCallback(event: String, key: String, callback: (JSONObject?, JSONArray?, String?) -> Unit): String {

        val callbacks = callbacksByEvent.getOrPut(event){ mutableMapOf()}
        callbacks[key] = callback

        return key
    }

    /**
     * Nano time followed by a random number below 999. It is unique in practice but not
     * guaranteed.
     */
    private fun newUniqueId() = "${System.nanoTime()}${Random().nextInt(999)}"

    fun removeCallback(eventName: String, key: String?) {
        synchronized(listenerLock) {
            if (key != null) {
                val callbacks = callbacksByEvent[eventName]
                callbacks?.remove(key)
            } else {
                val callbacks = callbacksByEvent[eventName]
                callbacks?.clear()
                listenersByEvent.remove(eventName)
            }
        }
    }

    /**
     * Repeatedly listen for the next event triggered with the parameter associated with the
     * trigger.
     *
     * @param eventName Name of the event trigger.
     * @param callback receive the JSONObject within the params
     *
     * @return An opaque callback id usable for [removeCallback]
     */
    fun registerCallback(eventName: String, callback: (JSONObject?, JSONArray?, String?) -> Unit): String {
        synchronized(listenerLock) {
            val key = newUniqueId()

            putCallback(eventName, key, callback)

            return key
        }
    }

    fun registerListener(eventName: String, callback: (String, String, JSONObject?, JSONArray?, String?) -> Unit) {
        synchronized(listenerLock) {
            // Only one listener per event name: registering again replaces the earlier one.
            listenersByEvent[eventName] = callback
        }
    }

    /**
     * Registers a callback that is called only once, after which it is removed
     */
    fun registerOnceCallback(eventName: String, callback: (JSONObject?, JSONArray?, String?) -> Unit): String {
        synchronized(listenerLock) {
            val key = "once${newUniqueId()}"
            putCallback(eventName, key) { jParams, aParams, sParams -> invokeCallback(callback, jParams, aParams, sParams) }
            return key
        }
    }

    /**
     * Handles incoming JSONObject messages and informs those interested in the event trigger about the set parameters.
     * @param jsonString message in the format {"cmd": <event name>, "params": <object, array or string>}
     */
    fun handleJsonMessage(jsonString: String) {
        val json = JSONObject(jsonString)
        var jParams: JSONObject? = null
        var aParams: JSONArray? = null
        var sParams: String? = null
        // getString throws when "cmd" is missing, and the constructor throws on malformed JSON, so
        // such a message is never dispatched.
        val trigger = json.getString("cmd")
        // A missing "params" leaves all three values null. A value that is neither an object nor
        // an array is read as a string.
        if (json.has("params")) {
            when {
                json["params"] is JSONObject -> jParams = json.getJSONObject("params")
                json["params"] is JSONArray -> aParams = json.getJSONArray("params")
                else -> sParams = json.getString("params")
            }
        }

        verbose("joTrigger: $jsonString")
        verbose("jParams: $jParams, $aParams, $sParams")

        if (jParams?.valueOrNull("error") != null) {
            Analytics.logToConsole(formatErrorLog(jsonString), "#AA0000")
        } else {
            Analytics.logToConsole(formatLog(jsonString), "gray")
        }

        // Dispatch is posted to the main looper, so callbacks run on the UI thread after this
        // method returns, not inline.
        Handler(Looper.getMainLooper()).post { dispatchEventToListeners(trigger, Ref.ObjectRef<JSONObject?>().apply { element = jParams }, Ref.ObjectRef<JSONArray?>().apply { element = aParams }, Ref.ObjectRef<String?>().apply { element= sParams },jsonString) }
    }
}
