/*
 * Makes a TextView's text both selectable and clickable for links. applyTo starts a coroutine in
 * the owner's lifecycle scope. It can linkify web URLs, then swaps each URLSpan for one that sends
 * clicks to a callback. It writes the text back if a copy was made, and installs this movement
 * method only when URL spans exist. The coroutine then waits until the scope is cancelled and
 * clears the movement method in its finally block. onTouchEvent turns a finger-up point into a
 * text offset and fires the first clickable span there. It then hands the event to
 * ArrowKeyMovementMethod so selection still works. applyToActivity supplies a callback that starts
 * activity T with the URL under the "text" extra.
 */
package com.dorderio.core.util

import android.app.Activity
import android.text.Spannable
import android.text.SpannableString
import android.text.method.ArrowKeyMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.text.util.Linkify
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.withContext

object SelectableLinkMovementMethod: ArrowKeyMovementMethod() {

    inline fun <reified T: Activity> applyToActivity(lifecycleOwner: LifecycleOwner, tv: TextView, linkify: Boolean = false) =
        applyTo(lifecycleOwner, tv, linkify) {
            tv.context?.run { startActivity(intentFor<T>("text" to it)) }
        }

    fun applyTo(lifecycleOwner: LifecycleOwner, tv: TextView, linkify: Boolean = false, handleUrlClick: (url: String) -> Unit = { tv.context?.openUrl(it) }) {
        // Null text means nothing is launched, so the movement method is left unchanged.
        if (tv.text == null)
            return

        lifecycleOwner.lifecycleScope.launchTask {
            // An existing SpannableString is edited in place; any other CharSequence is copied,
            // which is why the copy is assigned back to the TextView further down.
            val string = if (tv.text is SpannableString) tv.text as SpannableString else SpannableString(tv.text)

            if (linkify)
                Linkify.addLinks(string, Linkify.WEB_URLS)

            // Swap every URL span for one that forwards clicks to handleUrlClick
            val colonSpan = withContext(mainDispatcher) {
                val spans = string.getSpans(0, string.length, URLSpan::class.java)

                spans.forEach { span ->
                    val start = string.getSpanStart(span)
                    val end = string.getSpanEnd(span)

                    // A span whose start or end is -1 is not attached to the text, so it is
                    // skipped.
                    if (start > -1 && end > -1) {
                        string.removeSpan(span)

                        string.setSpan(
                            object: URLSpan(span.url) {
                                override fun onClick(widget: View) {
                                    handleUrlClick(url)
                                }
                            },
                            start, end, 0
                        )
                    }
                }

                spans
            }

            if (tv.text !is SpannableString) {
                tv.text = string
            }

            // If there are no URL spans, the plain arrow-key method keeps the text selectable
            // without running link hit-testing.
            tv.movementMethod = if (colonSpan.isEmpty())
                ArrowKeyMovementMethod.getInstance()
            else
                this@SelectableLinkMovementMethod

            try {
                // Suspending here keeps the coroutine alive for the scope's lifetime, so the
                // finally block runs only on cancellation.
                awaitCancellation()
            } finally {
                try {
                    tv.movementMethod = null
                } catch (t: Throwable) {
                    // Cancellation is rethrown rather than logged, so it still propagates.
                    if (t is CancellationException)
                        throw t

                    logThrowable(6, t)
                }
            }
        }
    }

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            var x = event.x.toInt()
            var y = event.y.toInt()

            // Converts view coordinates to layout coordinates, for example a touch at x=50 with
            // left padding 16 and scrollX 0 gives x=34.
            x -= widget.totalPaddingLeft
            y -= widget.totalPaddingTop

            x += widget.scrollX
            y += widget.scrollY

            val layout = widget.layout
            val line = layout.getLineForVertical(y)
            val off = layout.getOffsetForHorizontal(line, x.toFloat())

            // The zero-width range off..off returns the spans that cover that offset, and only the
            // first one is clicked.
            val link = buffer.getSpans(off, off, ClickableSpan::class.java)

            if (link.isNotEmpty()) {
                link[0].onClick(widget)
            }
        }
        // Always delegates to the superclass, so cursor and selection handling continue after a
        // link click, and returns its result.
        return super.onTouchEvent(widget, buffer, event)
    }
}
