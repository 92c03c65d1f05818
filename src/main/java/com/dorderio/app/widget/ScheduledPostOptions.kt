/*
 * Options sheet for a single scheduled post. onCreate reads the post as JSON from the "item"
 * argument, and retries through an untyped object when the only problem is a duplicate key. The
 * item list keeps the Action values whose condition accepts that post. A tapped action is posted
 * on the bus together with the post, and the sheet then closes.
 */
package com.dorderio.app.widget

import android.os.Bundle
import android.view.View
import com.dorderio.core.util.warn
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.ScheduledPost
import com.dorderio.core.base.dpToPixelsInt
import com.dorderio.core.base.gson
import com.dorderio.core.fragment.OptionsDialogFragment
import com.dorderio.core.util.applyPadding
import com.dorderio.core.util.error
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.toJson
import com.google.gson.JsonSyntaxException
import java.util.concurrent.CancellationException

class ScheduledPostOptions : OptionsDialogFragment<Action>() {

    lateinit var post: ScheduledPost

    override val name = "Scheduled Post Options"

    /**
     * If post was never set, the condition check throws. That failure, like any other
     * non-cancellation error, is logged at level 6, closes the dialog and yields an empty list.
     */
    override fun getItemsOrNull(): List<Action> = try {
            Action.values().filter { it.condition(post) }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            logThrowable(6, t)
            dismiss()
            emptyList()
        }

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        // Pads the list by 8dp, converted to pixels.
        recyclerView.applyPadding(dpToPixelsInt(8))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let { arguments ->
            val token = ScheduledPostTypeToken()
            val string = arguments.getString("item")
            var parsed: Any? = null
            if (string != null) {
                val type = token.type
                // failure holds the first parse error, or null on success, so that the retry
                // branch below can inspect its type and message.
                val failure: Throwable? = try {
                    parsed = gson.fromJson<ScheduledPost>(string, type)
                    null
                } catch (e: CancellationException) {
                    throw e
                } catch (t: Throwable) {
                    t
                }
                if (failure != null) {
                    // Only a syntax error whose message mentions a duplicate key gets a retry. Any
                    // other failure is reported through error, and post stays unset.
                    if (failure is JsonSyntaxException && failure.message?.contains("duplicate key") == true) {
                        warn("Duplicate JSON key, falling back to remove duplicates and retry", failure)
                        try {
                            // Reading into a plain object drops duplicate keys before parsing again
                            val raw = gson.fromJson(string, ObjectTypeToken())
                            // A null raw result leaves parsed null, so post is not assigned.
                            parsed = if (raw != null) gson.fromJson<ScheduledPost>(raw.toJson(), type) else null
                        } catch (e: CancellationException) {
                            throw e
                        } catch (t: Throwable) {
                            error(Exception("Extra $type cannot be deserialized from $string", t))
                        }
                    } else {
                        error(Exception("Extra $type cannot be deserialized from $string", failure))
                    }
                }
            }
            (parsed as ScheduledPost?)?.let {
                post = it
            }
        }
    }

    override fun onItemClick(v: View, position: Int) {
        val action = items[position]
        // The command name plus the action payload let the handler of cmdExecuteAction know which
        // action to run on which post.
        BusEvent("cmdExecuteAction", item = post, payload = action).postDelayed()
        dismiss()
    }
}
