package com.dorderio.core.fragment

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.ScreenItem
import com.google.android.material.bottomsheet.BottomSheetDialog
import de.greenrobot.event.EventBus

/**
 * A dialog that shows one dialog screen.
 *
 * A [Type.NATIVE] dialog is an [AlertDialog]: subclasses add a title and buttons through the
 * builder hooks ([setupDialogBuilder], [buildDialog], [onBuildDialog], [setupDialog]) and reach the
 * shown dialog's buttons in [onDialogCreated]. A [Type.SHEET] dialog is a bottom sheet.
 *
 * The content is inflated from [layoutResId] (0 for none) and is the fragment's view, so views are
 * looked up as in any fragment; [onCreateView], [onViewCreated], [onViewCreated2] and [onCreate3]
 * run once it exists, in that order.
 */
abstract class DialogScreenFragment : AppCompatDialogFragment() {

    enum class Type {
        /** An alert dialog. */
        NATIVE,

        /** A bottom sheet. */
        SHEET
    }

    /** Told when a dialog screen closes; activities that host dialog screens implement it. */
    interface OnDialogCloseListener {
        fun onDialogClosed(name: String, dialog: DialogInterface)
    }

    companion object {
        /** A bottom sheet dialog with the app's sheet style, opened fully. */
        @JvmStatic
        fun createBottomSheetDialog(context: Context): BottomSheetDialog =
            BottomSheetDialog(context).apply {
                behavior.skipCollapsed = true
                setOnShowListener { behavior.state = com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED }
            }
    }

    /** The dialog screen this fragment shows. */
    open val screen: ScreenItem?
        get() = null

    /** Name of the dialog, reported to close listeners. */
    open val name: String
        get() = screen?.name ?: javaClass.simpleName

    open val type: Type
        get() = Type.NATIVE

    open val screenType: Type
        get() = type

    open val dialogType: Type
        get() = screenType

    /** Title of the dialog; 0 for none. */
    open val titleResId: Int
        get() = 0

    // The content layout can be given under any of these names; the first one set wins.

    open fun getDialogLayoutResId(): Int = 0

    open val screenLayoutId: Int
        get() = getDialogLayoutResId()

    open val layout: Int
        get() = screenLayoutId

    open val layoutRes: Int
        get() = layout

    open val layoutId: Int
        get() = layoutRes

    open val layoutResId: Int
        get() = layoutId

    open val toolbarActivity: ToolbarActivity?
        get() = activity as? ToolbarActivity

    /** True once the fragment is destroyed. */
    var isDestroyed = false
        private set

    private var contentRoot: View? = null

    val mainProgress: View?
        get() = view?.findViewById(R.id.progressMain)

    fun setMainProgressVisibility(visibility: Int) {
        mainProgress?.visibility = visibility
    }

    open fun setProgressVisibility(visibility: Int) = setMainProgressVisibility(visibility)

    // Hooks

    open fun setupDialogBuilder(db: AlertDialog.Builder) = Unit

    open fun buildDialog(db: AlertDialog.Builder) = Unit

    open fun onBuildDialog(db: AlertDialog.Builder) = Unit

    open fun setupDialog(db: AlertDialog.Builder) = Unit

    /** Runs with the created alert dialog once it is shown (its buttons exist), before [onDialogCreated]. */
    open fun setupDialog(d: AlertDialog) = Unit

    /** Runs once the alert dialog is shown, when its buttons exist. */
    open fun onDialogCreated(d: AlertDialog) = Unit

    /** Adjusts the created dialog, e.g. its window size. */
    open fun applyDialogLayout(d: Dialog) = Unit

    open fun onCreateView(savedInstanceState: Bundle?) = Unit

    open fun onViewCreated(savedInstanceState: Bundle?) = Unit

    open fun onViewCreated2(savedInstanceState: Bundle?) = Unit

    open fun onCreate3(savedInstanceState: Bundle?) = Unit

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()

        val layout = layoutResId
        contentRoot = if (layout != 0) LayoutInflater.from(context).inflate(layout, null, false) else null

        val dialog = if (dialogType == Type.SHEET) {
            createBottomSheetDialog(context)
        } else {
            val db = AlertDialog.Builder(context)
            if (titleResId != 0)
                db.setTitle(titleResId)
            contentRoot?.let { db.setView(it) }

            setupDialogBuilder(db)
            buildDialog(db)
            onBuildDialog(db)
            setupDialog(db)

            db.create().also { alert ->
                alert.setOnShowListener { setupDialog(alert); onDialogCreated(alert) }
            }
        }

        applyDialogLayout(dialog)
        return dialog
    }

    /** The dialog has no layout of its own ([layoutResId] 0), so only the default dialog content shows. */
    val usesLayoutFallback: Boolean
        get() = layoutResId == 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        contentRoot ?: layoutResId.takeIf { it != 0 }?.let { inflater.inflate(it, container, false) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        onCreateView(savedInstanceState)
        onViewCreated(savedInstanceState)
        onViewCreated2(savedInstanceState)
        onCreate3(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        // Dialogs that take the app's bus events (an onEventMainThread) get them while started, as screens do.
        if (javaClass.methods.any { it.name == "onEventMainThread" } && !EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
    }

    override fun onStop() {
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this)
        super.onStop()
    }

    override fun onDestroyView() {
        contentRoot = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        isDestroyed = true
        super.onDestroy()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        (parentFragment as? OnDialogCloseListener ?: activity as? OnDialogCloseListener)
            ?.onDialogClosed(name, dialog)
    }
}
