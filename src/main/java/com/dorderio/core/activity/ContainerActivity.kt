package com.dorderio.core.activity

import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import com.dorderio.app.Screen
import com.dorderio.businesscards.R
import com.dorderio.core.base.ScreenDescriptor
import com.dorderio.core.util.Search

/**
 * An activity that shows one screen in its container (R.id.container).
 *
 * Started with a screen intent ([ScreenDescriptor.toIntent] or the "screen" extra holding a
 * screen key), it creates that screen on first creation, with the "item" bundle extra as its
 * arguments plus the "text" extra, which is also the title, unless the "item" bundle gives its own "text".
 */
open class ContainerActivity : ToolbarActivity() {

    enum class ToolbarMode {
        /** A regular toolbar above the content. */
        TOOLBAR,

        /** A toolbar with a transparent background over the content. */
        TRANSPARENT_TOOLBAR,

        /** No toolbar. */
        NO_TOOLBAR
    }

    open val toolbarMode: ToolbarMode
        get() = ToolbarMode.TOOLBAR

    override val contentLayoutId: Int
        get() = if (toolbarMode == ToolbarMode.NO_TOOLBAR) R.layout.activity_container_no_toolbar
        else R.layout.activity_container_toolbar

    /** The "text" extra: the title, or the text the shown screen works on. */
    val text: String?
        get() = intent?.getStringExtra("text")

    fun toolbarView(): Toolbar? = toolbar

    /** Whether the app bar is shown; false hides it. */
    open fun isAppBarEnabled(): Boolean = true

    /** Whether the search item of the options menu is shown; false hides it. */
    open fun isSearchable(): Boolean = true

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        if (!isSearchable())
            menu.findItem(Search.MENU_ITEM_ID)?.isVisible = false
        return super.onPrepareOptionsMenu(menu)
    }

    fun headerView(): View? = appBarLayout

    /** Set by subclasses that keep their content clear of the bottom system inset themselves. */
    var bottomInsetHandled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The container is padded by the bottom system inset, unless the subclass handles it.
        findViewById<View>(R.id.container)?.let { container ->
            ViewCompat.setOnApplyWindowInsetsListener(container) { v, insets ->
                if (!bottomInsetHandled)
                    v.updatePadding(bottom = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom)
                insets
            }
        }

        if (toolbarMode == ToolbarMode.TRANSPARENT_TOOLBAR) {
            appBarLayout?.setBackgroundColor(Color.TRANSPARENT)
            appBarLayout?.elevation = 0f
            toolbar?.setBackgroundColor(Color.TRANSPARENT)
        }

        if (toolbarMode != ToolbarMode.NO_TOOLBAR)
            showUpButton(true)

        if (!isAppBarEnabled())
            hideToolbar(View.GONE)

        text?.let { title = it }

        // After recreation the fragment manager restores the shown screen itself.
        if (savedInstanceState == null)
            requestedScreen()?.let { screen ->
                val fragment = screen.create()
                val args = fragment.arguments ?: Bundle()
                intent.getBundleExtra("item")?.let { args.putAll(it) }
                if (!args.containsKey("text"))
                    text?.let { args.putString("text", it) }
                fragment.arguments = args
                showFragment(fragment)
            }
    }

    private fun requestedScreen(): ScreenDescriptor? {
        val intent = intent ?: return null
        ScreenDescriptor.getScreen(intent)?.let { return it }
        // Before the screens are registered the index is read as a Screen position.
        intent.getIntExtra(ScreenDescriptor.screenExtraKey, -1).let { index ->
            Screen.entries.getOrNull(index)?.let { return it }
        }
        val key = intent.getStringExtra("screen") ?: return null
        return Screen.entries.firstOrNull { it.key == key || it.name == key }
    }
}
