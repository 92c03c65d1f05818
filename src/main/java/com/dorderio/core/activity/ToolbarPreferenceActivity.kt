/*
 * An abstract activity hosts one preference fragment in its toolbar layout, showing the XML that a
 * subclass names in preferencesResId. onCreate either reuses the fragment restored under
 * fragmentTag or adds a new one, and isRestoring records which case happened. Once the fragment's
 * activity exists, the fragment calls back into setupPreferences. Most lookup helpers funnel into
 * findTypedPreference, which finds a preference by a string-resource key and can retitle it.
 * Null-tolerant extensions wrap click, change, add and remove, so callers can pass preferences
 * that may be missing from the XML.
 */
package com.dorderio.core.activity

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.XmlRes
import androidx.preference.DialogPreference
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.MultiSelectListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.DialogScreen
import com.dorderio.core.base.getStringRes
import com.google.android.material.appbar.AppBarLayout
import com.dorderio.core.util.attachToolbarScrollListener
import com.dorderio.core.util.detachToolbarScrollListener
import com.dorderio.core.util.ensureArguments
import com.dorderio.core.util.putArguments
import com.dorderio.core.view.CheckBox
import com.dorderio.core.view.CheckedTextView
import com.dorderio.core.view.RadioButton
import com.dorderio.core.view.Switch
import com.dorderio.core.view.TextInputEditText
import com.dorderio.core.view.TextView
import com.dorderio.businesscards.R as R2
import androidx.preference.EditTextPreferenceDialogFragmentCompat as EditTextPreferenceDialog
import androidx.preference.ListPreferenceDialogFragmentCompat as ListPreferenceDialog
import androidx.preference.MultiSelectListPreferenceDialogFragmentCompat as MultiSelectListPreferenceDialog

abstract class ToolbarPreferenceActivity : ToolbarActivity() {
    companion object {
        const val fragmentTag = "PREFERENCE_FRAGMENT"
        /**
         * Matches the tag the androidx preference fragment gives its dialogs, so the check in
         * onDisplayPreferenceDialog also sees dialogs the base class opened.
         */
        const val dialogTag = "androidx.preference.PreferenceFragment.DIALOG"
        /**
         * Argument name the androidx preference dialog fragments read their preference key from.
         */
        const val keyArg = "key"
    }

    /**
     * Shows the XML resource passed as the "item" argument and links its list to the activity's
     * toolbar scroll listener.
     */
    class ToolbarPreferenceFragment :
        PreferenceFragmentCompat()
    {
        /**
         * Set in onCreateRecyclerView and null until then; kept so the listener can be replayed
         * and detached later.
         */
        private var scrollListener: RecyclerView.OnScrollListener? = null

        /**
         * Replays a zero-distance scroll so the listener runs again against the list's current
         * position; does nothing if there is no listener or no list with that id.
         */
        fun triggerScrollListener() {
            scrollListener?.run { onScrolled(view?.findViewById<View>(R2.id.recycler_view) as? RecyclerView ?: return, 0, 0) }
        }

        /**
         * The activity's onCreate sets isRestoring before it commits this fragment, so the flag is
         * already final here.
         */
        override fun onActivityCreated(savedInstanceState: Bundle?) {
            super.onActivityCreated(savedInstanceState)
            (activity as ToolbarPreferenceActivity).run {
                // Calls back only after the activity exists, so preferences can be looked up from
                // setupPreferences.
                setupPreferences(isRestoring)
            }
        }

        /**
         * rootKey is ignored, so the whole XML file the activity stored under "item" is shown.
         */
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            addPreferencesFromResource(ensureArguments().getInt("item"))
        }

        /**
         * Turns off item and layout animations, then attaches the toolbar scroll listener and
         * keeps the returned listener for replay and detaching.
         */
        override fun onCreateRecyclerView(inflater: LayoutInflater, parent: ViewGroup, savedInstanceState: Bundle?): RecyclerView {
            val v = super.onCreateRecyclerView(inflater, parent, savedInstanceState)

            v.itemAnimator = null
            v.layoutAnimation = null

            scrollListener = attachToolbarScrollListener(v)

            return v
        }

        /**
         * Detaches the listener before the view goes away; without a view, a null list is passed.
         */
        override fun onDestroyView() {
            detachToolbarScrollListener(view?.findViewById<View>(R2.id.recycler_view) as? RecyclerView, scrollListener)

            super.onDestroyView()
        }

        /**
         * The activity gets the first chance if it implements the androidx dialog callback;
         * otherwise the dialog is built here for the three known types.
         */
        override fun onDisplayPreferenceDialog(preference: Preference) {
            val handled = (activity as? PreferenceFragmentCompat.OnPreferenceDisplayDialogCallback)?.onPreferenceDisplayDialog(this, preference) ?: false

            if (handled) {
                return
            } else if (parentFragmentManager.findFragmentByTag(dialogTag) != null) {
                super.onDisplayPreferenceDialog(preference)
            } else {
                val f = when (preference) {
                    is EditTextPreference -> EditTextPreferenceDialog()
                    is ListPreference -> ListPreferenceDialog()
                    is MultiSelectListPreference -> MultiSelectListPreferenceDialog()
                    else -> return super.onDisplayPreferenceDialog(preference)
                }

                // The dialog finds its preference through the key and the target fragment, so both
                // are set before it is shown.
                f.putArguments(keyArg to preference.key)
                f.setTargetFragment(this, 0)
                f.show(parentFragmentManager, dialogTag)
            }
        }
    }

    /**
     * The layout must provide R2.id.container, which onCreate adds the fragment into.
     */
    override val layoutResId: Int
        get() = R2.layout.activity_container_toolbar

    /**
     * Assigned in onCreate; every lookup helper returns null while this is null.
     */
    private var fragment: ToolbarPreferenceFragment? = null

    /**
     * True when onCreate received saved state; passed to setupPreferences as
     * fromConfigurationChange.
     */
    private var isRestoring = false

    /**
     * After the base class updates the toolbar, replays the list's scroll so the listener sees the
     * current position again.
     */
    override fun updateToolbarState() {
        super.updateToolbarState()

        fragment?.triggerScrollListener()
    }

    /**
     * Adds nothing if either the group or the preference is null.
     */
    fun PreferenceGroup?.addPreferenceTo(preference: Preference?) {
        if (preference != null)
            this?.addPreference(preference)
    }

    /**
     * Resolves titleRes to its string and delegates, so the preference found under keyRes gets
     * that text as its title.
     */
    fun <T : Preference> findTypedPreferenceByTitleRes(keyRes: Int, titleRes: Int): T? =
        findTypedPreference(keyRes, titleRes.getStringRes())

    /**
     * Delegates with Preference as the type, so no cast is needed.
     */
    fun findPreference(keyRes: Int, title: String? = null): Preference? = findTypedPreference(keyRes, title)

    /** As [findPreference], typed as [T]. */
    fun <T : Preference> findTypedPreference(keyRes: Int, title: String? = null): T? =
        fragment?.findPreference<T>(keyRes.getStringRes())?.apply {
            // Only a non-null title is applied, to the row and, for dialog preferences, to the
            // dialog heading; null leaves both unchanged.
            title?.let {
                this.title = it
                (this as? DialogPreference)?.dialogTitle = it
            }
        }

    fun findPreferenceByTitleRes(keyRes: Int, titleRes: Int): Preference? =
        findTypedPreferenceByTitleRes(keyRes, titleRes)

    /** The preference under [keyRes], titled with [titleRes]; the same as [findPreferenceByTitleRes]. */
    fun preference(keyRes: Int, titleRes: Int): Preference? = findPreferenceByTitleRes(keyRes, titleRes)

    /** Runs [onClick] when [preference] is clicked; null preferences are ignored. */
    fun setOnClick(preference: Preference?, onClick: () -> Unit) = preference.setOnPreferenceClick(onClick)

    /** Removes [preference] from [group]; null groups or preferences are ignored. */
    fun removePreference(group: PreferenceGroup?, preference: Preference?) = group.removePreferenceFrom(preference)

    fun findPreferenceByTitle(keyRes: Int, title: String?): Preference? =
        findPreference(keyRes, title)

    /**
     * The group type comes from findTypedPreference's type parameter.
     */
    fun findPreferenceGroupByTitleRes(keyRes: Int, titleRes: Int): PreferenceGroup? =
        findTypedPreferenceByTitleRes(keyRes, titleRes)

    fun findPreferenceGroup(keyRes: Int, title: String? = null): PreferenceGroup? =
            findTypedPreference(keyRes, title)

    /** The preference under [keyRes], given the [title]. */
    fun preferenceTitled(keyRes: Int, title: String): Preference? = findPreference(keyRes, title)

    /** Runs [onChange] with each new value of [preference]; null preferences are ignored. */
    fun setOnChange(preference: Preference?, onChange: (newValue: Any) -> Unit) = preference.setOnPreferenceChange(onChange)

    /** Adds [preference] to [group]; null groups or preferences are ignored. */
    fun addPreference(group: PreferenceGroup?, preference: Preference?) = group.addPreferenceTo(preference)

    /** The progress dialog opened by [showProgress], while it is open. */
    val progress: Dialog?
        get() = progressDialog

    /** Whether the activity's theme shows it as a floating window. */
    val isFloating: Boolean
        get() = theme.obtainStyledAttributes(intArrayOf(android.R.attr.windowIsFloating)).run {
            // Reads index 0, the only requested attribute, defaulting to false; finally recycles
            // the typed array even if reading throws.
            try { getBoolean(0, false) } finally { recycle() }
        }

    /** Whether the toolbar, or the app bar that holds it, casts a shadow. */
    fun hasElevatedToolbar(): Boolean = (toolbarContainer?.elevation ?: 0f) > 0f

    fun appBarLayout(): AppBarLayout? = appBarLayout

    fun showDialog(screen: DialogScreen) = showDialogScreen(screen)

    /** Shows the preferences again from scratch, e.g. after what they depend on changed. */
    fun reload() = recreate()

    /** Starts this screen anew with the same intent, without transition. */
    fun restart() {
        // Finishing this instance before starting the same intent replaces the screen with a new
        // one.
        finish()
        startActivity(intent)
        // Called right after startActivity, so both the exit and the enter animation are dropped.
        overridePendingTransition(0, 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Saved state could be present even when nothing changed in the preferences, so the
        // subclass decides what this flag means.
        isRestoring = savedInstanceState != null
        // After a restore, the fragment manager has already re-added the fragment, so it is looked
        // up by tag instead of adding a duplicate. A fresh start creates the fragment, stores the
        // XML id under "item" and adds it into the container.
        fragment = savedInstanceState?.let { supportFragmentManager.findFragmentByTag(fragmentTag) as ToolbarPreferenceFragment? } ?: ToolbarPreferenceFragment().apply {
            putArguments("item" to preferencesResId())

            supportFragmentManager
                .beginTransaction()
                .add(R2.id.container, this, fragmentTag)
                .commit()
        }
    }

    /** The preference screen XML that the fragment shows. */
    @XmlRes
    abstract fun preferencesResId(): Int

    /** Looks up and wires the preferences once the fragment has created them. */
    abstract fun setupPreferences(fromConfigurationChange: Boolean)

    /**
     * The base class gets the first try; only names it returns null for are mapped to the app's
     * own widget classes, and unmatched names stay null.
     */
    override fun onCreateView(name: String, context: Context, attrs: AttributeSet): View? =
        super.onCreateView(name, context, attrs) ?: when (name) {
            "EditText" -> TextInputEditText(this, attrs)
            "CheckBox" -> CheckBox(this, attrs)
            "RadioButton" -> RadioButton(this, attrs)
            "TextView" -> TextView(this, attrs)
            "Switch" -> Switch(this, attrs)
            "CheckedTextView" -> CheckedTextView(this, attrs)
            else -> null
        }

    /**
     * Returning true marks the click as handled, so the preference's own click handling, such as
     * an intent, does not run.
     */
    fun Preference?.setOnPreferenceClick(onClick: () -> Unit) {
        this?.setOnPreferenceClickListener {
            onClick()
            true
        }
    }

    /**
     * Returning true always accepts the value, so it is stored after onPreferenceChange runs with
     * it.
     */
    fun Preference?.setOnPreferenceChange(onPreferenceChange: (newValue: Any) -> Unit) {
        this?.setOnPreferenceChangeListener { _, newValue ->
            onPreferenceChange(newValue!!)
            true
        }
    }

    /**
     * Removes nothing if either the group or the preference is null.
     */
    fun PreferenceGroup?.removePreferenceFrom(preference: Preference?) {
        if (preference != null)
            this?.removePreference(preference)
    }
}
