/*
 * Lists the top-level brand-kit fields that resolve to a value in the user's details, and lets the
 * user pick a value, add a field or edit one. brandKitData is the shared state: it is seeded from
 * Cache.details when the view is created, replaced after each successful fetchUserDetails, and
 * read by getItemsOrNull, the row binder and the click handlers. setItems runs after each reload;
 * it recomputes whether any field is left to add, rebuilds the menu and opens a pending add
 * picker. A tap sends an Event carrying the chosen text and leaves the screen, unless the context
 * is a manager one, where it opens the editor.
 */
package com.dorderio.app.fragments.library

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Screen
import com.dorderio.app.model.BrandKitField
import com.dorderio.app.model.BrandKitText
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.network.UserRepository
import com.dorderio.app.network.model.UserDetailsResponse
import com.dorderio.app.utilities.hasBrandKitAccess
import com.dorderio.app.utilities.isSignedIn
import com.dorderio.app.utilities.shouldPromptSignIn
import com.dorderio.app.utilities.showConnectionError
import com.dorderio.app.utilities.showSignInPrompt
import com.dorderio.app.utilities.showUpgradeScreen
import com.dorderio.businesscards.R
import com.dorderio.core.base.dpToPixelsInt
import com.dorderio.core.base.getStringRes
import com.dorderio.core.util.createListAlert
import com.dorderio.core.util.ensureArguments
import com.dorderio.core.util.identifier
import com.dorderio.core.util.launchTask
import com.dorderio.core.util.showAlert
import com.dorderio.core.util.showToastResFromFragment
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.launch
import com.dorderio.app.utilities.test.brandKit

@AndroidEntryPoint
/**
Field list for someone's brand kit
 */
class BrandKitFields : HiltRecyclerFragment<BrandKitField>() {
    override val screen = Screen.BRAND_KIT_FIELDS

    /**
     * Stays at the default context unless the arguments carry an ordinal for another one.
     */
    private var brandKitContext = BrandKitContext.defaultContext()

    /**
     * Stays null until cached or fetched details arrive; the click and edit paths dereference it
     * with !!.
     */
    private var brandKitData: Map<String, Collection<String>>? = null

    @Inject
    lateinit var userRepository: UserRepository

    private var allFieldsAdded = false

    /**
     * True only while signed in and before any details have been loaded.
     */
    override val isPro: Boolean
        get() = isSignedIn() && brandKitData == null

    /**
     * A pending request to open the add picker once the list has loaded; setItems consumes it.
     */
    private var addFlow = false

    private var editorReplaceText = false

    /**
     * The add menu is used only while at least one top-level field is still missing from the list.
     */
    override val menuRes: Int
        get() = if (allFieldsAdded) -2 else R.menu.add

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (arguments?.containsKey("argBrandKitContext") == true)
            // The stored int is used as an ordinal, so a value outside the enum's range throws
            // here.
            brandKitContext = BrandKitContext.values()[ensureArguments().getInt("argBrandKitContext")]

        // Missing keys read as false, so both modes are off by default.
        addFlow = arguments?.getBoolean("argAddFlow") == true
        editorReplaceText = arguments?.getBoolean("argEditorReplaceText") == true
    }

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)
        brandKit.fieldList.set(recyclerView)
        val padding = 4.dpToPixelsInt
        recyclerView.setPadding(padding, padding, padding, padding)
        // The list can show cached data before any network refresh.
        brandKitData = Cache.details
    }

    override fun refreshFromNetwork() {
        // Signed-out users never trigger a fetch; the list is rebuilt from whatever brandKitData
        // holds.
        if (!isSignedIn()) {
            reloadData()
            refreshView()
            return
        }
        lifecycleScope.launch {
            when (val response = userRepository.fetchUserDetails()) {
                is UserDetailsResponse.Success -> {
                    brandKitData = response.data
                    reloadData()
                    refreshView()
                }
                else -> {
                    refreshView()
                    // Background refreshes report failure only while the screen is visible.
                    if (isUserVisible)
                        this@BrandKitFields.showConnectionError()
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        brandKit.fieldList.button.add.set(menu.findItem(R.id.add))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.add -> {
                // Before data is loaded the picker is deferred by setting addFlow, which setItems
                // acts on after the next load.
                if (!isDataLoaded())
                    addFlow = true
                else if (isPro) {
                    refreshItems()
                    lifecycleScope.launch {
                       when (val response = userRepository.fetchUserDetails()) {
                            is UserDetailsResponse.Success -> {
                                brandKitData = response.data
                                refreshView()
                                reloadData()
                                showAddFieldPicker()
                            }
                            else -> {
                                refreshView()
                                // This path was started by a tap, so the error is shown without a
                                // visibility check.
                                this@BrandKitFields.showConnectionError()
                            }
                        }
                    }
                }
                else
                    showAddFieldPicker()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    fun showAddFieldPicker() {
        // Only top-level fields not already listed are offered; with 5 top-level fields and 3
        // shown, the picker has 2 entries and pos indexes this list.
        val toAdd = BrandKitField.values().filter { it.parentKey() == null } - items
        createListAlert(
            title = getStringRes(R.string.add_new),
            items = toAdd.map { it.title() },
            onClick = { pos ->
                onAddFieldPicked(toAdd, pos)
            }
        ).showAlert()
    }

    private fun onAddFieldPicked(toAdd: List<BrandKitField>, pos: Int) {
        val brandKitField = toAdd[pos]
        // Access is checked after the choice, so a user without access sees the prompt or the
        // upgrade screen instead of the field prompt.
        if (!canUseBrandKit())
            return

        brandKitField.prompt(activity ?: return) {
            addFieldToList(brandKitField)
        }
    }

    private fun addFieldToList(brandKitField: BrandKitField) {
        // Re-reading the cache picks up the value the prompt just saved; the insert index comes
        // from the rebuilt list, so the row lands in enum order.
        brandKitData = Cache.details
        val pos = getItemsOrNull().indexOf(brandKitField)
        add(pos, brandKitField)
        getViewPosition(pos).let(::scrollToPosition)
    }

    private fun removeFieldAt(position: Int) {
        // The edit callback re-reads cached details and redraws the row in place; the list is
        // rebuilt when the field no longer resolves.
        brandKitData = Cache.details
        // The row is redrawn in place if its field still resolves; otherwise the whole list is
        // rebuilt.
        if (getItemsOrNull().contains(items[position]))
            notifyItemChanged(position)
        else
            reloadData()
    }

    override fun onItemClick(v: View, position: Int) {
        val field = items[position]
        // In a manager context a tap opens the editor instead of choosing a value.
        if (brandKitContext.isManager) {
            field.editField(position)
        } else {
            if (!canUseBrandKit(true))
                return

            if (field.isGroup) {
                // Children with null or empty values are dropped and the group's own value goes
                // first; a group value "A" with children "B", "" and null gives ["A", "B"].
                val itemStrings = field.children().mapNotNull {
                    it.resolveValue(brandKitData!!).let { if (it.isNullOrEmpty()) null else it }
                }.toMutableList()
                itemStrings.add(0, field.resolveValue(brandKitData!!)!!)
                createListAlert(
                    title = field.title(),
                    items = itemStrings,
                    onClick = { pos ->
                        onFieldValueChosen(itemStrings, field, pos)
                    }
                ).showAlert()
            } else {
                // A field with no plain text sends nothing and the screen stays open.
                field.plainText()?.let {
                    // In replace mode the raw text goes out as a text-change command; otherwise it
                    // is wrapped with the context and the field key.
                    if (editorReplaceText)
                        Event("cmdTextChanged", it, flag = true).send()
                    else
                        Event(
                            "cmdBrandKitElementSelected",
                            data = BrandKitText.fromContent(it),
                            ref = brandKitContext,
                            key = field.key
                        ).send()

                    goBack()
                }
            }
        }
    }

    override fun onItemLongClick(v: View, position: Int) {
        val brandKitField = items[position]
        brandKitField.editField(position)
    }

    /**
     * Mirrors the single-field path, taking the text at pos from the group's list.
     */
    private fun onFieldValueChosen(itemStrings: List<String>, field: BrandKitField, pos: Int) {
        if (editorReplaceText)
            Event("cmdTextChanged", itemStrings[pos], flag = true).send()
        else
            Event(
                "cmdBrandKitElementSelected",
                data = BrandKitText.fromContent(itemStrings[pos]),
                ref = brandKitContext,
                key = field.key
            ).send()

        goBack()
    }

    /**
     * The sign-in prompt takes precedence; after that, access decides, and a refusal shows a toast
     * and opens the upgrade screen with a label starting "Use" or "Add".
     */
    fun canUseBrandKit(toUseExistingContent: Boolean = false): Boolean =
        when {
            !isSignedIn() && shouldPromptSignIn() -> {
                showSignInPrompt()

                false
            }
            hasBrandKitAccess() -> true
            else -> {
                showToastResFromFragment(R.string.upgrade_now_to_unlock_brand_kit)
                activity.showUpgradeScreen("${if (toUseExistingContent) "Use" else "Add"} ${name}")

                false
            }
        }

    /**
     * Both the tap and the long-press edit paths end here, and the edit callback refreshes or
     * rebuilds the list through removeFieldAt.
     */
    fun BrandKitField.editField(position: Int) {
        edit(activity ?: return, resolveValue(brandKitData!!)) {
            removeFieldAt(position)
        }
    }

    override fun setItems(items: Collection<BrandKitField>?) {
        super.setItems(items)

        items?.run {
            // This flag is recomputed only when a non-null collection arrives, so a null reload
            // keeps the previous value.
            allFieldsAdded = (BrandKitField.values().filter { it.parentKey() == null } - this).isEmpty()
        }

        // The menu is rebuilt after this launch so menuRes is read again with the new
        // allFieldsAdded.
        lifecycleScope.launchTask {
            activity?.invalidateOptionsMenu()

            if (items != null && addFlow) {
                addFlow = false
                // Removing the argument, as well as clearing the flag, keeps the picker from
                // reopening when the fragment is recreated from its arguments.
                arguments?.remove("argAddFlow")

                showAddFieldPicker()
            }
        }
    }

    /**
     * Yields only fields without a parent whose value resolves, in enum order; with no details the
     * list is empty.
     */
    override fun getItemsOrNull(): List<BrandKitField> = brandKitData?.let {
        BrandKitField.values().filter { field -> field.parentKey() == null && field.resolveValue(it) != null }
    } ?: listOf()

    override fun getLayoutResId(viewType: Int): Int = R.layout.item_brand_kit_field

    override fun createViewHolder(v: View, viewType: Int) = ViewHolder(v)

    inner class ViewHolder(v: View) : BaseItemHolder(v) {
        // Each view is looked up once per holder, on first bind.
        private val titleView: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvTitle) }
        private val contentView: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvContent) }

        override fun bind(position: Int, item: BrandKitField) {
            // The row is tagged with the field key, or with identifier() when the key is empty.
            brandKit.fieldList.button.set(itemView, if (item.key.isNotEmpty()) item.key else item.identifier())
            titleView.text = item.title()
            // With no details loaded the content text is set to null.
            contentView.text = brandKitData?.let(item::resolveValue)
        }
    }
}
