/*
 * Chooses which template screen to show from the launching intent, titles the page from a layout
 * format read out of a JSON extra, and hands the intent's extras plus resolved format arguments to
 * that screen. The activity closes itself on a RESULT_OK for request 9200 or on the editor's close
 * command, and forwards every other bus event. A file-level helper turns JSON extras into typed
 * objects, retrying once with duplicate keys removed when parsing fails for that reason.
 */
package com.dorderio.app.activity

import android.content.Intent
import android.os.Bundle
import com.dorderio.app.ExceptionReportUtils
import com.dorderio.app.Screen
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.RestrictedTemplate
import com.dorderio.app.utilities.dispatchBusEvent
import com.dorderio.app.utilities.getLocale
import com.dorderio.app.utilities.projectFromIntent
import com.dorderio.app.utilities.usesTabletLayout
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.gson
import com.dorderio.core.base.setLiftOnScroll
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.ensureArguments
import com.dorderio.core.util.error
import com.dorderio.core.util.putArgument
import com.dorderio.core.util.removeDuplicateKeys
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.util.Locale
import java.util.concurrent.CancellationException

class PickTemplateActivity : ContainerActivity() {

    /**
     * The Any tokens give deserializeExtra a loose parse target for its duplicate-key retry, while
     * the typed tokens give the final result type.
     */
    private class LayoutFormatRawToken : TypeToken<Any>()

    private class LayoutFormatToken : TypeToken<LayoutFormat>()

    private class RestrictedTemplateRawToken : TypeToken<Any>()

    private class RestrictedTemplateToken : TypeToken<RestrictedTemplate>()

    override fun isAppBarEnabled(): Boolean = false

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other request code or result code leaves the picker open.
        if (requestCode == 9200 && resultCode == RESULT_OK) {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val format = intent.extras.deserializeExtra("argLayoutFormat", LayoutFormatToken(), LayoutFormatRawToken())
        when {
            format == null -> setTitle(R.string.select_a_template)
            // With no format the generic title is used; a non-logo format in English gets its
            // title (or its name when the title is empty) plus the templates string, e.g. title ""
            // and name "Flyer" give "Flyer" followed by that string; every other case shows the
            // title or name alone.
            format.type != "logo" && getLocale().language == Locale.ENGLISH.language ->
                setTitle("${format.title.ifEmpty { format.name }} ${getStringRes(R.string.templates)}")
            else -> setTitle(format.title.ifEmpty { format.name })
        }
        appBar?.setLiftOnScroll()
        // Runs only when no saved state exists.
        if (savedInstanceState == null) {
            val showSet = intent.getBooleanExtra("argShowSet", false)
            // A format on a non-tablet layout whose id is 0 or whose parent is null picks the
            // grid; with no format and showSet false the create screen is used; all else,
            // including any format on a tablet, gets the templates screen.
            val fragment: ScreenFragment = (
                if (format != null && !usesTabletLayout() && (format.id == 0L || format.parent == null)) Screen.GRID_TEMPLATES
                else if (!showSet && format == null) Screen.CREATE
                else Screen.TEMPLATES
            ).create()
            // The fragment receives all extras first, so the arguments put below overwrite
            // same-named keys.
            fragment.arguments = intent.extras
            // Lazy so the extra is parsed only on the branches that read it, never when a format
            // is present.
            val restrictedTemplate by lazy {
                intent.extras.deserializeExtra(
                    "argRestrictedTemplate",
                    RestrictedTemplateToken(),
                    RestrictedTemplateRawToken()
                )
            }
            if (format != null) {
                fragment.ensureArguments().putArgument("argLayoutFormat", format)
            } else if (!showSet && restrictedTemplate != null) {
                // The restricted template's format id wins; the project in the intent is only a
                // fallback.
                val formatToOpen = restrictedTemplate?.formatId?.toString() ?: projectFromIntent(intent)?.formatId?.toString()
                if (formatToOpen != null) {
                    fragment.ensureArguments().putString("argFormatToOpen", formatToOpen)
                }
            } else {
                // Reached when showSet is true or no restricted template was parsed.
                val layoutFormat = restrictedTemplate?.layoutFormat ?: projectFromIntent(intent)?.layoutFormat
                if (layoutFormat != null) {
                    fragment.ensureArguments().putArgument("argLayoutFormat", layoutFormat)
                }
            }
            showFragment(fragment)
        }
    }

    override fun onEventMainThread(event: BusEvent) {
        // Only this command closes the activity.
        if (event.command == "cmdEditorCloseAndGo") {
            finish()
        } else {
            dispatchBusEvent(event)
        }
    }
}

/**
 * Reads a JSON extra and deserializes it. If parsing fails because of duplicate keys, the JSON is
 * parsed loosely, re-serialized without duplicates and parsed again. Failures are reported and yield null.
 */
private fun <T> Bundle?.deserializeExtra(key: String, token: TypeToken<T>, rawToken: TypeToken<Any>): T? {
    // A missing bundle or key yields null without any report.
    val string = this?.getString(key) ?: return null
    val type = token.type
    // Success returns straight from the try, so failure only ever holds the thrown error;
    // cancellation is rethrown untouched.
    val failure = try {
        return gson.fromJson<T>(string, type)
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        t
    }
    // Only a syntax error whose message mentions a duplicate key gets the retry.
    if (failure is JsonSyntaxException && failure.message?.contains("duplicate key") == true) {
        ExceptionReportUtils.reportException("Duplicate JSON key, falling back to remove duplicates and retry", failure)
        try {
            val raw = gson.fromJson(string, rawToken)
            // A loose parse that yields null, such as the JSON literal null, returns null.
            return if (raw != null) gson.fromJson<T>(raw.removeDuplicateKeys(), type) else null
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            error(Exception("Extra $type cannot be deserialized from $string", t))
        }
    } else {
        error(Exception("Extra $type cannot be deserialized from $string", failure))
    }
    // Reached only after a failure was handed to error.
    return null
}
