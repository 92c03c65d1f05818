/*
 * Builds JavaScript calls against the page object AppBridge (its editor, design and permissions
 * parts) and runs them in a WebView. Fire-and-forget variants go through runJs, which ignores the
 * script's result. Async variants go through evaluateAndDo: its callback defers the work with
 * runDelayed, then hands the raw result string to action and sends anything action throws to
 * onError. Plain string arguments are turned into JavaScript string literals, but json parameters
 * are spliced in as written, so callers must pass valid JavaScript expression text.
 */
package com.dorderio.app.activity.main

import android.content.Context
import android.webkit.WebView
import androidx.annotation.ColorRes
import com.dorderio.app.utilities.forLogging
import com.dorderio.core.base.colorToHexOpaque
import com.dorderio.core.base.resolveColor
import com.dorderio.core.base.runDelayed
import com.dorderio.core.util.error
import com.dorderio.core.util.info
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.verbose
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * These names are joined into scripts; for example designCall("undo") runs
 * AppBridge.design.call("undo"), because quoted adds the double quotes.
 */
const val callMethod = "call"

const val getMethod = "get"

const val setMethod = "set"

const val bridgeName = "AppBridge"

/** Renders [value] as a JavaScript string literal */
private fun quoted(value: String): String = JSONObject.quote(value)

/**
 * Runs AppBridge.editor.get("<command>") and passes the page's result string to action, or the
 * failure to onError.
 */
fun WebView.editorGetAsync(command: String, onError: (Throwable) -> Unit, action: (String) -> Unit) {
    val jsString = "$bridgeName.editor.$getMethod(${quoted(command)})"
    evaluateAndDo(jsString, onError, action)
}

/**
 * Returns null once the script is submitted, or the Throwable that evaluateJavascript threw on the
 * spot. Failures inside action arrive later through onError, never through this return value.
 */
fun WebView.evaluateAndDo(jsString: String, onError: (Throwable) -> Unit, action: (String) -> Unit): Throwable? =
    try {
        verbose("WebViewAppBridge evaluateAndDo: <$jsString>")
        info("evalAndDo: ${forLogging(jsString)}")
        // Android passes the script's value as JSON text, so a JavaScript string comes back
        // wrapped in quotes and undefined comes back as "null".
        evaluateJavascript(jsString) { evaluateAndDoInner(this, action, jsString, onError, it) }
        null
    } catch (t: Throwable) {
        // Cancellation is rethrown so coroutine cancellation is never swallowed by the catch-all.
        if (t is CancellationException) throw t
        logThrowable(6, t)
        t
    }

private fun evaluateAndDoInner(
    view: WebView,
    action: (String) -> Unit,
    jsString: String,
    onError: (Throwable) -> Unit,
    it: String?
) {
    // Only a failure to schedule the deferred task is caught here; errors from action are handled
    // inside handleEvaluationResult.
    try {
        // Handle the result outside of the evaluateJavascript callback
        runDelayed { handleEvaluationResult(view, action, it, jsString, onError) }
    } catch (t: Throwable) {
        if (t is CancellationException) throw t
        logThrowable(6, t)
    }
}

private fun handleEvaluationResult(
    view: WebView,
    action: (String) -> Unit,
    it: String?,
    jsString: String,
    onError: (Throwable) -> Unit
) {
    // Whatever action throws, including the NullPointerException from a null result, is kept as ex
    // instead of escaping into the deferred task.
    val ex: Throwable? = try { action(it!!); null } catch (e: CancellationException) { throw e } catch (e: Throwable) { e }

    if (ex != null) {
        // A null result is logged as "null" so the report still reaches onError.
        error(Exception("Error evaluating ${jsString} result ${forLogging(it ?: "null")}", ex))

        // A failing onError is only logged, so the deferred task never ends with an exception.
        try {
            onError(ex)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            logThrowable(6, t)
        }
    }
}

/**
 * If the result is not a JSON object, JSONObject throws inside action, so callback is skipped and
 * the error is logged and passed to ignoreThrowable.
 */
fun WebView.permissionsGetDefaults(callback: (JSONObject) -> Unit) {
    val jsString = "$bridgeName.permissions.getDefaults()"
    evaluateAndDo(jsString, ::ignoreThrowable, { restrictions -> parseJson(callback, restrictions) })
}

/** Errors from the permissions query are ignored */
fun ignoreThrowable(it: Throwable) {}

fun parseJson(callback: (JSONObject) -> Unit, restrictions: String) {
    callback(JSONObject(restrictions))
}

/**
 * Returns null once the script is submitted, or the Throwable evaluateJavascript threw.
 */
fun WebView.runJs(jsString: String): Throwable? {
    return try {
        verbose("WebViewAppBridge jsString: <$jsString>")
        info("runJs: ${forLogging(jsString)}")
        evaluateJavascript(jsString, ::noOpString)
        null
    } catch (t: Throwable) {
        if (t is CancellationException) throw t
        logThrowable(6, t)
        t
    }
}

/** The result of a script run by [runJs] is ignored */
fun noOpString(s: String?) {}

/**
 * Sends the resource color, resolved against context and converted by colorToHexOpaque, as the
 * color field of a set_workarea_background_color editor call.
 */
fun WebView.setWorkareaBackgroundColor(context: Context, @ColorRes color: Int) : Throwable? =
    runJs(bridgeName.plus(".editor.$callMethod('set_workarea_background_color', {color: '")
        .plus(context.resolveColor(color).colorToHexOpaque())
        .plus("'})"))

fun WebView.designCall(command: String) {
    runJs("$bridgeName.design.$callMethod(${quoted(command)})")
}

fun WebView.designCall(param1: String, param2: String) {
    runJs("$bridgeName.design.$callMethod(${quoted(param1)}, ${quoted(param2)})")
}

/**
 * jsonParam is not quoted, so text such as {"a":1} reaches the page as an object literal.
 */
fun WebView.designCall(param1: String, param2: String, jsonParam: String) {
    runJs("$bridgeName.design.$callMethod(${quoted(param1)}, ${quoted(param2)}, $jsonParam)")
}

fun WebView.designCreate(type: String) {
    runJs("$bridgeName.design.create(${quoted(type)})")
}

fun WebView.designCreate(type: String, jsonParams: String) {
    runJs("$bridgeName.design.create(${quoted(type)}, $jsonParams)")
}

fun WebView.designCreateAsync(type: String, jsonParams: String, onError: (Throwable) -> Unit, action: (String) -> Unit) {
    evaluateAndDo("$bridgeName.design.create(${quoted(type)}, $jsonParams)", onError, action)
}

fun WebView.designGetAll(onError: (Throwable) -> Unit, action: (String) -> Unit) {
    evaluateAndDo("$bridgeName.design.$getMethod()", onError, action)
}

fun WebView.designGetAsync(param1: String, param2: String, onError: (Throwable) -> Unit, action: (String) -> Unit) {
    evaluateAndDo("$bridgeName.design.$getMethod(${quoted(param1)}, ${quoted(param2)})", onError, action)
}

fun WebView.designGetAsync(param1: String, onError: (Throwable) -> Unit, action: (String) -> Unit) {
    evaluateAndDo("$bridgeName.design.$getMethod(${quoted(param1)})", onError, action)
}

/**
 * Unlike the other async helpers, a result that cannot be parsed does not reach onError; action
 * receives null instead.
 */
fun WebView.designGetJsonAsync(param1: String, onError: (Throwable) -> Unit, action: (JSONObject?) -> Unit) {
    evaluateAndDo("$bridgeName.design.$getMethod(${quoted(param1)})", onError, { jsonString -> designGetResult(this, action, param1, jsonString) })
}

private fun designGetResult(
    view: WebView,
    function: (JSONObject?) -> Unit,
    param: String,
    jsonString: String
) {
    verbose("WebView got data: $jsonString")

    // Only parsing happens inside this try; function is called once, with null if parsing failed.
    var json: JSONObject? = null
    // A JavaScript string result arrives as quoted text such as "\"x\"", which JSONObject rejects,
    // so function gets null.
    val ex: Throwable? = try { json = JSONObject(jsonString); null } catch (e: CancellationException) { throw e } catch (t: Throwable) { t }

    if (ex != null) {
        error(Exception("designGet - Failed to create json from string: $jsonString, param: $param", ex))
    }
    function(json)
}

fun WebView.designSet(jsonParams: String) {
    runJs("$bridgeName.design.$setMethod($jsonParams)")
}

/**
 * type.toString() turns a null type into the text null, so the page receives the string "null"
 * rather than a JavaScript null.
 */
fun WebView.designSet(type: String?, jsonParams: String) {
    runJs("$bridgeName.design.$setMethod(${quoted(type.toString())}, $jsonParams)")
}

fun WebView.editorCall(command: String) {
    runJs("$bridgeName.editor.$callMethod(${quoted(command)})")
}

fun WebView.editorCall(param1: String, param2: String) {
    runJs("$bridgeName.editor.$callMethod(${quoted(param1)}, ${quoted(param2)})")
}

fun WebView.editorCall(param1: String, param2: String, jsonParam: String) {
    runJs("$bridgeName.editor.$callMethod(${quoted(param1)}, ${quoted(param2)}, $jsonParam)")
}

fun WebView.editorCallWithParam(
    param: String,
    jsonParam: String
) {
    // Only param is quoted; jsonParam follows as a raw second argument.
    runJs("$bridgeName.editor.$callMethod(${quoted(param)}, $jsonParam)")
}

fun WebView.editorGet(command: String) {
    runJs("$bridgeName.editor.$getMethod(${quoted(command)})")
}

fun WebView.editorGet(param1: String, param2: String) {
    runJs("$bridgeName.editor.$getMethod(${quoted(param1)}, ${quoted(param2)})")
}

fun WebView.editorGetAsync(
    param1: String,
    param2: String,
    onError: (Throwable) -> Unit,
    action: (String) -> Unit
) {
    // Same flow as the one-argument editorGetAsync, but sends both arguments as quoted strings.
    evaluateAndDo("$bridgeName.editor.$getMethod(${quoted(param1)}, ${quoted(param2)})", onError, action)
}
