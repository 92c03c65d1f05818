/*
 * Lists brand kit text assets in a grid where users add texts through an input dialog, change a
 * text's default content, rename or remove it, and open the AI text screen. Above the items sit an
 * optional AI write header and an optional add row, and headerCount, getHeaderViewType,
 * createViewHolder and getLayoutResId must agree on which row sits where. In the editor, tapping a
 * text posts cmdTextChanged with its content instead of opening the edit dialog. Texts written on
 * the AI screen come back through the event bus as cmdElementSelected with the "ADD_AI" marker and
 * are added to this context.
 */
package com.dorderio.app.fragments.library

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.EditorActivity
import com.dorderio.app.model.BrandKitText
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.FontFamily as FontFamily2
import com.dorderio.app.model.TextSettings
import com.dorderio.app.model.UsedFont
import com.dorderio.app.model.brandKitTexts
import com.dorderio.app.utilities.AiBranding
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.colorFromArgb
import com.dorderio.app.utilities.hasBrandKitAccess
import com.dorderio.app.utilities.hasCustomAiName
import com.dorderio.app.utilities.isAiButtonRestyled
import com.dorderio.app.utilities.isAiWriteEnabled
import com.dorderio.app.utilities.isBrandKitLocked
import com.dorderio.app.utilities.isReadOnlyUser
import com.dorderio.app.utilities.hasAiIcon
import com.dorderio.app.utilities.test.brandKit
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.base.colorOnAccentOfView
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.base.recycler.RecyclerItemHolder
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.fragment.Transition
import com.dorderio.core.util.bind
import com.dorderio.core.util.bindOptional
import com.dorderio.core.util.createInputAlertWithResIds
import com.dorderio.core.util.putArguments
import com.google.android.material.button.MaterialButton
import com.dorderio.businesscards.R as CoreR
import kotlin.math.max
import org.json.JSONObject
import app.ui.ItemPopupMenu

class BrandKitTexts : BrandKitElementsWithPlaceholders<BrandKitText>() {
    override val screen = Screen.BRAND_KIT_TEXTS

    /**
     * The empty row with add controls is used only when the list is editable and not filtered by a
     * search query. For example, an editable, searchable list with the query "abc" gets the
     * generic empty layout.
     */
    override val emptyItemLayout: Int
        get() = if (editable && (!isSearchable || searchQuery.isEmpty())) R.layout.item_brand_kit_text_empty else CoreR.layout.item_empty

    /**
     * Gives -5 for the brand kit empty layout and -4 otherwise. createDefaultViewHolder tests
     * viewType < -4 to pick EmptyViewHolder, so the two must stay in step.
     */
    override val emptyViewType: Int
        get() = -4 - (if (emptyItemLayout == R.layout.item_brand_kit_text_empty) 1 else 0)

    /**
     * One row for the add button when canAddItems, one row counted unconditionally, and one for
     * the AI header when editable with AI write enabled. With all conditions true this gives 3;
     * for a read-only user with AI off it gives 1.
     */
    override val headerCount: Int
        get() = (if (canAddItems()) 1 else 0) + 1 + (if (editable && isAiWriteEnabled()) 1 else 0)

    // region ItemHolders
    inner class EmptyViewHolder(v: View) : ItemHolder(v) {
        // The empty row shows no item, so binding does nothing and only the click listeners set in
        // init matter.
        override fun bind(position: Int, item: BrandKitText) = Unit

        // Bound as optional because the view may be absent from the inflated empty layout; the
        // safe call on the listener below handles that.
        private val addView: View? by bindOptional(R.id.bAdd)

        init {
            v.setOnClickListener(::onRootClick)
            // The more button is looked up with a safe call, so layouts without it simply get no
            // listener.
            v.findViewById<View>(R.id.bMore)?.setOnClickListener(::showMoreMenu)
            addView?.setOnClickListener(::onAddViewClick)
        }

        @Suppress("UNUSED_PARAMETER")
        private fun onAddViewClick(tv: View?) {
            onAddClick()
        }

        @Suppress("UNUSED_PARAMETER")
        private fun onRootClick(tv: View?) {
            onAddClick()
        }

        // Inflates the same menu as item rows, then removes rename and delete because no item
        // exists yet. The Edit entry that remains starts the add flow.
        fun showMoreMenu(bMore: View) {
            val popupMenu = ItemPopupMenu(activity ?: return, bMore, Gravity.END or Gravity.BOTTOM)
            popupMenu.setTitles(
                R.id.edit to R.string.edit
            )
            popupMenu.inflate(R.menu.brand_kit_text)
            popupMenu.menu.removeItem(R.id.edit_name)
            popupMenu.menu.removeItem(R.id.delete)
            popupMenu.setOnMenuItemClickListener { onEditMenuItemClick(it) }
            popupMenu.show()
        }

        // Returns true for any entry, so the menu treats every click as handled even when nothing
        // happens.
        fun onEditMenuItemClick(item: MenuItem): Boolean {
            if (item.itemId == R.id.edit)
                onAddClick()
            return true
        }
    }

    /**
     * The callback returns null to accept the input or a string resource to show as an error.
     * Unchanged input is accepted without an update, and clearing an existing text is rejected
     * with must_not_be_empty.
     */
    fun showEditDialog(item: BrandKitText) = createInputAlertWithResIds(
        R.string.default_content,
        R.string.enter_your_text_here,
        currentValue = item.defaultContent,
        inputTypeFlags = InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
    ) {
        // For example, with default "Hi" and input "Hi", or with a null default and empty input,
        // the dialog closes and the item is not touched.
        if (it == item.defaultContent || (it.isEmpty() && item.defaultContent.isNullOrEmpty()))
            return@createInputAlertWithResIds null

        if (it.isNotEmpty())
            item.update { this.defaultContent = it }
        else
            return@createInputAlertWithResIds R.string.must_not_be_empty

        null
    }

    inner class TextViewHolder(v: View) : NamedElementViewHolder(v) {
        val contentText: TextView by bind(R.id.tvContent)

        init {
            // Viewers who cannot edit but have brand kit access get no hint, so a text without
            // content shows blank instead of an entry prompt.
            if (!editable && hasBrandKitAccess)
                contentText.hint = null
        }

        override fun bind(position: Int, item: BrandKitText) {
            super.bind(position, item)

            contentText.text = item.defaultContent
        }
    }
    //endregion

    override val type: BrandKitAssetType
        get() = BrandKitAssetType.TEXT

    override fun copyItem(item: BrandKitText) =
        item.copy()

    override fun createPlaceholder(type: String) =
        BrandKitText(type)

    /**
     * One column per 240 units of full screen width, never fewer than one. A width of 1080 gives 4
     * columns, and 200 gives 0 by integer division, which max raises to 1.
     */
    override val spanCount get() =
        max(1, screenSizeFull.x / 240)

    override fun getItemsInFolder(folderId: Long): MutableList<BrandKitText>? =
        brandKitContext.brandKitTexts[folderId]

    override fun createItemFrom(joItem: JSONObject) =
        BrandKitText(joItem)

    override fun setItemsInFolder(folderId: Long, value: List<BrandKitText>?) {
        // A null value leaves the folder map unchanged; otherwise a mutable copy of the list is
        // stored for the folder.
        value?.let { brandKitContext.brandKitTexts[folderId] = it.toMutableList() }
    }

    // View types: 0 is a text item, 1 (25 as a header row) the add button, 2 the AI write header
    override fun createViewHolder(v: View, viewType: Int): RecyclerItemHolder<BrandKitText> =
        when (viewType) {
            0 -> TextViewHolder(v)
            2 -> AiHeaderViewHolder(v)
            25 -> AddItemViewHolderImpl(v)
            else -> super.createViewHolder(v, viewType)
        }

    override fun createDefaultViewHolder(v: View, viewType: Int): RecyclerItemHolder<BrandKitText> =
        if (viewType < -4) EmptyViewHolder(v) else super.createDefaultViewHolder(v, viewType)

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        // The argument has the form "command:reason", so "cmdTryAiWrite:onboarding" opens the AI
        // screen with reason "onboarding", and a missing reason falls back to "asset texts". The
        // argument is removed afterwards so a later onViewCreated2 call does not open the screen
        // again.
        val action = arguments?.getString("argAction")?.split(':')
        if (action?.getOrNull(0) == "cmdTryAiWrite") {
            openAiTextScreen(action.getOrNull(1) ?: "asset texts")
            arguments?.remove("argAction")
        }
    }

    override fun onElementSelected(item: BrandKitText) {
        // In the editor a tap picks the text (the editor's own brand kit contexts are editable too)
        if (editable && hasBrandKitAccess && !brandKitContext.isEditor) {
            // Outside the editor, an editable list with access opens the default content dialog on
            // tap.
            showEditDialog(item)
        } else if (brandKitContext.isEditor) {
            if (assertBrandKitUnlocked(true)) {
                if (brandKitContext.isPrimary)
                    (toolbarActivity)?.hideToolbar(View.VISIBLE)

                // The selected text's default content is sent to listeners of cmdTextChanged, but
                // only after the unlock check passes.
                BusEvent("cmdTextChanged", item.defaultContent,
                    flag = true
                ).post()
            }
        } else {
            super.onElementSelected(item)
        }
    }

    override fun onEventMainThread(event: BusEvent) {
        when (event.command) {
            "cmdTryAiWrite" -> {
                // Only the part of the event text before ':' is used as the reason. For example,
                // "editor:x" becomes "editor", and a null text becomes "asset texts".
                openAiTextScreen(event.text?.substringBefore(':') ?: "asset texts")
                arguments?.remove("argAction")
            }
            "cmdElementSelected" ->
                if (event.text == "ADD_AI" && event.data == brandKitContext)
                    BrandKitText().add { it.defaultContent = (event.extra as EditorElement).text }
            else ->
                super.onEventMainThread(event)
        }
    }

    inner class AiHeaderViewHolder(v: View) : ItemHolder(v) {
        override fun bind(position: Int, item: BrandKitText) = Unit

        private val tryNowButton: MaterialButton by bind(R.id.bTryNow)

        init {
            tryNowButton.setOnClickListener(::onClickTryNow)

            if (hasCustomAiName())
                v.findViewById<TextView>(R.id.tvTitle).text = getStringWithArgs(R.string.generate_text_with_s_ai, AiBranding.aiName())
        }

        /**
         * The button is restyled each time the row is positioned, not only in init. The tint is
         * set only when an icon is shown, and resource 0 clears the icon.
         */
        override fun onPositionChanged(position: Int) {
            if (isAiButtonRestyled()) {
                tryNowButton.apply {
                    if (hasAiIcon)
                        iconTint = ColorStateList.valueOf(colorOnAccentOfView(this))
                    setIconResource(if (hasAiIcon) R.drawable.editor_ai_write else 0)
                    // Strip leading and trailing exclamation marks from the localized label
                    text = text.toString().removePrefix("¡").removeSuffix("!").removeSuffix("！")
                }
            }
        }

        @Suppress("UNUSED_PARAMETER")
        fun onClickTryNow(target: View?) {
            tryAiWrite()
        }
    }

    val specialViewTypes: Boolean
        get() = true

    override fun getHeaderViewType(position: Int): Int = when {
        // With the AI header shown, position 0 is the AI header (2) and position 1 the add row
        // (25). Without it, the add row moves to position 0, and every other header position gets
        // -2.
        position == 0 && editable && isAiWriteEnabled() -> 2
        position == (if (editable && isAiWriteEnabled()) 1 else 0) && canAddItems() -> 25
        else -> -2
    }

    /**
     * Adding is allowed only for users who are not read-only, with the brand kit unlocked and the
     * context not restricted, in the root folder (id 0 or below), and outside an automation flow.
     */
    fun canAddItems(): Boolean =
        !isReadOnlyUser() && !isBrandKitLocked() && !brandKitContext.isRestricted() &&
            folderId <= 0L && !automationFlow

    override val addPlaceholder: Int
        get() = 0

    override fun showItemMenu(tv: View, position: Int) {
        // The item is captured when the menu opens, and both it and its position are passed to
        // handleItemMenu.
        val item = items[position]
        val popupMenu = ItemPopupMenu(activity ?: return, tv, Gravity.END or Gravity.BOTTOM)
        popupMenu.setTitles(
            R.id.edit to R.string.edit,
            R.id.edit_name to if (item.label.isNullOrEmpty()) R.string.add_name else R.string.edit_name,
            R.id.delete to R.string.remove
        )
        popupMenu.inflate(R.menu.brand_kit_text)
        popupMenu.run {
            brandKit.button.edit.set(menu.findItem(R.id.edit))
            brandKit.button.editName.set(menu.findItem(R.id.edit_name))
            brandKit.button.remove.set(menu.findItem(R.id.delete))
            setOnMenuItemClickListener { handleItemMenu(item, position, it) }
            show()
        }
    }

    override fun getLayoutResId(viewType: Int) =
        when (viewType) {
            // Items use the editable layout only when the list is editable and the user has brand
            // kit access; otherwise the plain layout is used.
            0 ->
                if (editable && hasBrandKitAccess) R.layout.item_brand_kit_text_edit else R.layout.item_brand_kit_text
            1, 25 -> R.layout.item_brand_kit_text_add
            2 -> R.layout.item_ai_write_header
            else -> super.getLayoutResId(viewType)
        }

    override fun onAddClick(type: String, elementType: BrandKitAssetType) {
        // "ADD_EXTRA" goes straight to the AI write flow, where openAiTextScreen performs its own
        // unlock check.
        if (type == "ADD_EXTRA") {
            tryAiWrite()
            return
        }

        if (!assertBrandKitUnlocked())
            return

        // The entered text is passed to addNewText, whose null or error resource result decides
        // whether the dialog accepts it.
        createInputAlertWithResIds(
            R.string.add_new,
            R.string.enter_your_text_here,
            inputTypeFlags = InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        ) { addNewText(it) }
    }

    fun tryAiWrite() {
        // The analytics source and the screen reason are both fixed to "asset texts" for this
        // entry point.
        Analytics.logEvent("Try AI write", mapOf("from" to "asset texts"))
        openAiTextScreen("asset texts")
    }

    /**
     * @return null when the text was added, or the error message resource when [content] is empty
     */
    private fun addNewText(content: String) =
        if (content.isNotEmpty()) {
            BrandKitText().add {
                it.defaultContent = content
                // New texts start with Nunito Regular at size 22 in black.
                it.settings = TextSettings(UsedFont(FontFamily2("Nunito"), "Regular"), 22f)
                it.colorCode = Color.BLACK.colorFromArgb
            }
            null
        } else {
            R.string.must_not_be_empty
        }

    fun openAiTextScreen(from: String) {
        if (assertBrandKitUnlocked()) {
            // Inside the editor the AI screen opens as a separate ContainerActivity. Elsewhere it
            // is added as a fragment over this one in R.id.container, so this screen stays started
            // and takes the added text (cmdElementSelected). Both paths pass the same reason,
            // context ordinal and "ADD_AI" marker.
            if (activity is EditorActivity) {
                // Without a toolbar activity nothing is opened and no error is shown.
                val toolbarActivity = toolbarActivity ?: return

                toolbarActivity.startActivity(
                    Screen.PULL_OUT_AI_TEXT.toIntent()
                        .setClass(toolbarActivity, ContainerActivity::class.java)
                        .putExtra("text", getStringRes(R.string.ai_write))
                        .putExtra(
                            "item",
                            bundleOf(
                                "argReason" to from,
                                "argBrandKitContext" to brandKitContext.ordinal,
                                "item" to "ADD_AI"
                            )
                        )
                )
            } else {
                val toolbarActivity = toolbarActivity ?: return
                val f = Screen.PULL_OUT_AI_TEXT.create()
                f.putArguments(
                    "argReason" to from,
                    "argBrandKitContext" to brandKitContext.ordinal,
                    "item" to "ADD_AI"
                )
                toolbarActivity.addFragment(f, R.id.container, Transition.RIGHT, true, true)
            }
        }
    }

    // region OVERFLOW MENU: edit/edit name/delete
    fun handleItemMenu(item: BrandKitText, position: Int, menuItem: MenuItem): Boolean {
        // Unknown menu ids are ignored, and the click is reported as handled in every case.
        when (menuItem.itemId) {
            R.id.edit -> showEditDialog(item)
            R.id.edit_name -> item.editName(position)
            R.id.delete -> item.remove()
        }
        return true
    }
    // endregion
}
