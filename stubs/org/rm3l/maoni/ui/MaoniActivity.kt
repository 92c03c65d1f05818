// Stand-in for Maoni's form screen (org.rm3l:maoni, not served here): a comment field, the optional screenshot and the app's extra layout, checked and submitted through the app's handler.
package org.rm3l.maoni.ui

import android.content.res.ColorStateList
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ContextThemeWrapper
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.rm3l.maoni.Maoni
import org.rm3l.maoni.common.model.Feedback
import java.util.UUID

open class MaoniActivity : AppCompatActivity() {

    private var submitted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val maoni = Maoni.current
        if (maoni == null) {
            finish()
            return
        }
        maoni.windowTitle?.let { title = it }

        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val padding = (16 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
        }

        maoni.message?.let { form.addView(TextView(this).apply { text = it }) }

        val content = EditText(this).apply {
            id = viewId("maoni_content")
            hint = maoni.contentHint
            minLines = 3
            gravity = Gravity.TOP or Gravity.START
        }
        form.addView(content, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        val screenshotFile = maoni.screenshotFile
        val includeScreenshot = CheckBox(this).apply {
            id = viewId("maoni_include_screenshot")
            isChecked = screenshotFile != null
            isEnabled = screenshotFile != null
        }
        form.addView(includeScreenshot)
        // The screenshot is only shown here; Maoni's own form lets the user highlight or black out
        // areas of it before sending.
        form.addView(ImageView(this).apply {
            id = viewId("maoni_screenshot")
            adjustViewBounds = true
            screenshotFile?.let { setImageBitmap(BitmapFactory.decodeFile(it.path)) }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (200 * resources.displayMetrics.density).toInt()))

        if (maoni.extraLayout != 0)
            layoutInflater.inflate(maoni.extraLayout, form, true)

        val root = FrameLayout(this)
        root.addView(ScrollView(this).apply { addView(form) })

        val fabContext = ContextThemeWrapper(this, com.google.android.material.R.style.Theme_MaterialComponents_Light)
        val fab = FloatingActionButton(fabContext).apply {
            id = viewId("maoni_fab")
            setImageResource(android.R.drawable.ic_menu_send)
            imageTintList = ColorStateList.valueOf(android.graphics.Color.WHITE)
            setOnClickListener { submit(root, maoni, content, includeScreenshot) }
        }
        val margin = (16 * resources.displayMetrics.density).toInt()
        root.addView(fab, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.END).apply {
            setMargins(margin, margin, margin, margin)
        })

        setContentView(root)
        maoni.handler?.onViewCreated(root, savedInstanceState)
    }

    private fun submit(root: View, maoni: Maoni, content: EditText, includeScreenshot: CheckBox) {
        val handler = maoni.handler
        if (handler != null && !handler.validateForm(root))
            return

        val feedback = Feedback(UUID.randomUUID().toString(), content.text, includeScreenshot.isChecked, maoni.screenshotFile)
        if (handler == null || handler.onSubmit(feedback)) {
            submitted = true
            finish()
        }
    }

    override fun onDestroy() {
        if (isFinishing) {
            val maoni = Maoni.current
            if (!submitted)
                maoni?.handler?.onDismiss()
            if (Maoni.current === maoni)
                Maoni.current = null
        }
        super.onDestroy()
    }

    /** The app's id of that name when it declares one, so its handler finds the view; else a fresh id. */
    private fun viewId(name: String): Int =
        resources.getIdentifier(name, "id", packageName).takeIf { it != 0 } ?: View.generateViewId()
}
