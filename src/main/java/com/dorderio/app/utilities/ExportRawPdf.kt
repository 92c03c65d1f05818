/*
 * Shows a bottom-sheet dialog for exporting a project's PDF with password, secure, redaction,
 * annotation and form options, then passes the chosen options either to ExportActivity through an
 * intent or to the toolbar activity's export call. onCreate reads the export text, the project and
 * the page list from the arguments, and onCreateView then wires the switches, whose password
 * options switch each other off. When the project has an open download handle, a bus request is
 * sent and the matching reply replaces the project. Before either export path runs,
 * handleSecurityFlow checks the checked switches in order and can stop the export while Pro is
 * locked.
 */
package com.dorderio.app.utilities

import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.activity.main.ExportActivity
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.Project
import com.dorderio.app.model.SecurityAction
import com.dorderio.app.utilities.test.export
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringRes
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.hasActiveView
import com.dorderio.core.util.intentFor
import com.dorderio.core.util.setTextOrHide
import com.dorderio.core.util.textExtra
import com.dorderio.core.util.toLogName
import com.dorderio.core.util.toast
import com.dorderio.core.util.toolbarActivity
import kotlinx.coroutines.launch
import java.io.File

class ExportRawPdf : DialogScreenFragment() {
    companion object {
        /**
         * Returns true only when the switch is checked, Pro is locked and an action is given. A
         * checked switch is logged in every case. The default label reads action, so a call
         * without an action must pass a label. Example: flatten annotations checked with Pro
         * locked logs "flatten_annotations" and returns false, so it never blocks.
         */
        fun ExportRawPdf.handleSecurityToggle(
            switch: CompoundButton?,
            from: String,
            proLocked: Boolean,
            action: SecurityAction? = null,
            label: String = action!!.toLogName()
        ): Boolean {
            // A null or unchecked switch returns false without logging.
            if (switch?.isChecked != true) return false

            Analytics.logEvent("PDF export modifier", mapOf("action" to label, "from" to from))

            return if (proLocked && action != null) {
                // The toast names the blocked action through its title resource.
                activity.toast("PDF security ${getStringRes(action.titleRes)}")
                true
            } else false
        }

        /**
         * Used to blank the Pro labels once Pro is active.
         */
        fun TextView.clearText() = setTextOrHide(null)
    }

    /**
     * Every view is looked up lazily by id and may be null, so each use goes through a safe call.
     */
    private val saveView: View? by FragmentLazyView(this, R.id.bSave, true)
    private val shareView: View? by FragmentLazyView(this, R.id.bShare, true)
    private val extractView: View? by FragmentLazyView(this, R.id.bExtract, true)
    private val exportView: View? by FragmentLazyView(this, R.id.bExport, true)
    private val flattenAnnotationsSwitch: CompoundButton? by FragmentLazyView(this, R.id.sFlattenAnnotations, true)
    private val applyRedactionsSwitch: CompoundButton? by FragmentLazyView(this, R.id.sApplyRedactions, true)
    private val submitFormsSwitch: CompoundButton? by FragmentLazyView(this, R.id.sSubmitForms, true)
    private val secureSwitch: CompoundButton? by FragmentLazyView(this, R.id.sSecure, true)
    private val removePasswordSwitch: CompoundButton? by FragmentLazyView(this, R.id.sRemovePassword, true)
    private val setPasswordSwitch: CompoundButton? by FragmentLazyView(this, R.id.sSetPassword, true)
    private val passwordField: EditText? by FragmentLazyView(this, R.id.etPassword, true)
    private val passwordLayout: View? by FragmentLazyView(this, R.id.tilPassword, true)
    private val removePasswordText: TextView? by FragmentLazyView(this, R.id.tvRemovePassword, true)
    private val setPasswordText: TextView? by FragmentLazyView(this, R.id.tvSetPassword, true)
    private val secureText: TextView? by FragmentLazyView(this, R.id.tvSecure, true)
    private val applyRedactionsText: TextView? by FragmentLazyView(this, R.id.tvApplyRedactions, true)

    override val name = "Export raw PDF"
    override val type = DialogScreenFragment.Type.SHEET
    override val layoutId: Int get() = R.layout.dialog_export_raw_pdf

    /**
     * This is the base of the export file name, replaced in onCreate when a text extra is present.
     */
    private var exportText = "export"
    /**
     * Set in onCreate; onCreateView reads both, so it relies on onCreate having run first.
     */
    private lateinit var project: Project
    private lateinit var pages: List<Int>

    override fun onCreateView(savedInstanceState: Bundle?) {
        export.button.save.set(saveView)
        export.button.share.set(shareView)
        export.button.extract.set(extractView)
        export.button.export.set(exportView)
        export.`switch`.removePassword.set(removePasswordSwitch)
        export.`switch`.setPassword.set(setPasswordSwitch)
        export.`switch`.secure.set(secureSwitch)
        export.`switch`.applyRedactions.set(applyRedactionsSwitch)
        export.`switch`.applyAnnotations.set(flattenAnnotationsSwitch)
        export.`switch`.submitForms.set(submitFormsSwitch)

        // If Pro is not active yet, the labels stay until cmdNotifyProUnlocked arrives.
        if (isPro)
            hideProLabels()

        // Removing a password is offered only when the project has one; otherwise the row is
        // hidden and unchecked, so it adds nothing to the export flags.
        if (project.password.isNotEmpty()) {
            (removePasswordSwitch?.parent as? View)?.setOnClickListener { toggleRemovePassword() }
            // Checking remove clears the set-password switch and any typed password, and disables
            // set-password while remove stays checked.
            removePasswordSwitch?.setOnCheckedChangeListener { _, checked ->
                if (checked) {
                    setPasswordSwitch?.isChecked = false
                    passwordField?.setText(null)
                }

                setPasswordSwitch?.isEnabled = !checked
            }
        } else
            hideOption(removePasswordSwitch)

        (setPasswordSwitch?.parent as? View)?.setOnClickListener { toggleSetPassword() }
        // This mirrors the remove listener, so the two password switches are never both checked.
        // The password field shows only while set-password is checked.
        setPasswordSwitch?.setOnCheckedChangeListener { _, checked ->
            if (checked)
                removePasswordSwitch?.isChecked = false

            removePasswordSwitch?.isEnabled = !checked
            passwordLayout?.isVisible = checked
        }

        (secureSwitch?.parent as? View)?.setOnClickListener { toggleSecure() }

        (applyRedactionsSwitch?.parent as? View)?.setOnClickListener { toggleApplyRedactions() }

        (flattenAnnotationsSwitch?.parent as? View)?.setOnClickListener { toggleFlattenAnnotations() }

        (submitFormsSwitch?.parent as? View)?.setOnClickListener { toggleSubmitForms() }

        saveView?.setOnClickListener { onDownloadClick() }
        shareView?.setOnClickListener { onShareClick() }
        extractView?.setOnClickListener { onExtractClick() }
        exportView?.setOnClickListener { onExportClick() }

        // Extraction is offered only for more than one page; a one-page project hides the button.
        extractView?.isVisible = project.pageCount > 1

        // Only an open handle triggers the request. count carries this fragment's hash code so the
        // reply can be matched to this dialog.
        project.downloadHandle?.takeUnless { it.isClosed() }?.let {
            BusEvent("cmdRequestOpenedPdf", count = hashCode(), project = project).send()
        }

        lifecycleScope.launch {
            // When there is no activity or openPdf returns null, the secure, redaction, annotation
            // and form options stay as laid out.
            // The document is only opened to see that it opens, and closed again at once.
            (activity ?: return@launch).openPdfDocument(File(project.filePath), project.title, project)?.use { }
                ?: return@launch

            // Reached only after the document opened. showOption is passed false, so the three
            // rows are hidden and unchecked. savedInstanceState matters only on the available
            // branch.
            secureSwitch?.isChecked = false
            showOption(applyRedactionsSwitch, false, savedInstanceState)
            showOption(flattenAnnotationsSwitch, false, savedInstanceState)
            showOption(submitFormsSwitch, false, savedInstanceState)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A null extra keeps "export".
        exportText = textExtra() ?: exportText

        // Missing arguments fall back to an empty Project. A missing "item" list means every page,
        // e.g. three pages give [0, 1, 2].
        project = requireArguments().projectFromArgs() ?: Project()
        pages = requireArguments().getIntegerArrayList("item") ?: project.pages.indices.toList()
    }

    /**
     * A reply is accepted only for the same project and this fragment's hash code, so replies
     * meant for other dialogs are ignored. Without an activity the reply is dropped.
     */
    fun onEventMainThread(event: BusEvent) {
        when (event.command) {
            "cmdGotOpenedPdf" -> {
                if (event.project == project && event.count == hashCode()) {
                    event.project?.invokeWithProject(activity ?: return) { onProjectLoaded(it) }
                }
            }
            "cmdNotifyProUnlocked" -> hideProLabels()
        }
    }

    private fun hideProLabels() {
        removePasswordText?.clearText()
        setPasswordText?.clearText()
        secureText?.clearText()
        applyRedactionsText?.clearText()
    }

    /**
     * A null project is ignored. The page list is reset only when the arguments gave none, and
     * extract visibility is recomputed for the new page count.
     */
    private fun onProjectLoaded(project: Project?) {
        if (project == null) return

        this.project = project

        if (arguments?.getIntegerArrayList("item") == null)
            pages = project.pages.indices.toList()

        extractView?.isVisible = this.project.pageCount > 1
    }

    /**
     * Unchecking before hiding keeps a hidden option out of the export flags.
     */
    private fun hideOption(switch: CompoundButton?) {
        switch?.isChecked = false
        (switch?.parent as? View)?.isVisible = false
    }

    /**
     * An available option is shown and checked only on fresh creation, so restored switch states
     * are not overwritten.
     */
    private fun showOption(switch: CompoundButton?, available: Boolean, savedInstanceState: Bundle? = null) {
        if (available) {
            (switch?.parent as? View)?.isVisible = true

            // Activate the default
            if (savedInstanceState == null)
                switch?.isChecked = true
        } else {
            hideOption(switch)
        }
    }

    /**
     * Export and extract differ only in the file name suffix and the page list sent.
     */
    private fun onExportClick() = startExport(false)
    private fun onExtractClick() = startExport(true)

    private fun onDownloadClick() = processPdf(ExportFlow.DOWNLOAD)
    private fun onShareClick() = processPdf(ExportFlow.SHARE)

    private fun toggleSecure() {
        secureSwitch?.let { it.isChecked = !it.isChecked }
    }

    private fun toggleApplyRedactions() {
        applyRedactionsSwitch?.let { it.isChecked = !it.isChecked }
    }

    private fun toggleFlattenAnnotations() {
        flattenAnnotationsSwitch?.let { it.isChecked = !it.isChecked }
    }

    private fun toggleSubmitForms() {
        submitFormsSwitch?.let { it.isChecked = !it.isChecked }
    }

    private fun toggleRemovePassword() {
        removePasswordSwitch?.let { it.isChecked = !it.isChecked }
    }

    private fun toggleSetPassword() {
        setPasswordSwitch?.let { it.isChecked = !it.isChecked }
    }

    /**
     * The checks run in this order and the first blocking switch returns at once, so later checked
     * switches are not logged.
     */
    private fun handleSecurityFlow(via: String): Boolean { // Returns true when a chosen option needs Pro and Pro is locked
        val proLocked = !isPro

        if (handleSecurityToggle(removePasswordSwitch, via, proLocked, SecurityAction.REMOVE_PASSWORD))
            return true

        if (handleSecurityToggle(setPasswordSwitch, via, proLocked, SecurityAction.SET_PASSWORD))
            return true

        if (handleSecurityToggle(secureSwitch, via, proLocked, SecurityAction.SECURE))
            return true

        if (handleSecurityToggle(applyRedactionsSwitch, via, proLocked, SecurityAction.REDACT))
            return true

        if (handleSecurityToggle(flattenAnnotationsSwitch, via, proLocked, label = "flatten_annotations"))
            return true

        if (handleSecurityToggle(submitFormsSwitch, via, proLocked, label = "submit_forms"))
            return true

        return false
    }

    private fun startExport(extractPages: Boolean) {
        val fileName = StringBuilder(exportText)

        if (extractPages)
            // Example: "export" becomes "export_extract_pages".
            fileName.append("_extract_pages")

        // Both export and extract use the SHARE flow, carrying the file name as its text.
        val exportFlow = ExportFlow.SHARE.apply { text = fileName.toString() }

        // When blocked, the method returns before dismiss, so the dialog stays open.
        if (handleSecurityFlow(if (extractPages) "extract_pages" else "export"))
            return

        activity?.run {
            // The password comes from the typed text when set-password is checked. Otherwise it is
            // the project's existing password when secure is checked and remove is not. In any
            // other case it is null.
            val password = if (setPasswordSwitch?.isChecked == true)
                passwordField?.text?.toString()
            else if (removePasswordSwitch?.isChecked != true && secureSwitch?.isChecked == true) {
                project.password
            } else
                null

            // argSetPassword is true when any of the remove, set or secure switches is checked.
            // Extract sends an empty page list, and export sends a copy of pages. If intentFor
            // gives null, the return leaves startExport entirely, which also skips dismiss.
            val intent = intentFor<ExportActivity>(
                "argExportFlow" to exportFlow.ordinal,
                "argProject" to project.toJson(),
                "text" to fileName.toString(),
                "argNewPassword" to password,
                "argSetPassword" to (removePasswordSwitch?.isChecked == true ||
                        setPasswordSwitch?.isChecked == true ||
                        secureSwitch?.isChecked == true),
                "argSecure" to (secureSwitch?.isChecked == true),
                "argFlattenAnnotations" to (flattenAnnotationsSwitch?.isChecked == true),
                "argFlattenRedactions" to (applyRedactionsSwitch?.isChecked == true),
                "argFlattenForms" to (submitFormsSwitch?.isChecked == true)
            )?.putIntegerArrayListExtra("item", if (extractPages) arrayListOf<Int>() else ArrayList(pages)) ?: return

            // 9001 is the request code for the result of ExportActivity.
            startActivityForResult(intent, 9001)
        }

        // This also runs when there is no activity, closing the dialog without exporting.
        dismiss()
    }

    private fun processPdf(exportFlow: ExportFlow) {
        // An empty page list does nothing and leaves the dialog open.
        if (pages.isEmpty()) return

        exportFlow.text = exportText

        // The flow's log name is used as the "from" value in the analytics event.
        if (handleSecurityFlow(exportFlow.toLogName()))
            return

        // Export runs only while the view is active, but the dialog is dismissed either way.
        if (hasActiveView) {
            // The password rule is the same as in startExport. Share is true only for the SHARE
            // flow, and raw is always true here.
            toolbarActivity?.export(project, pages, null, null, exportFlow == ExportFlow.SHARE, if (setPasswordSwitch?.isChecked == true)
                passwordField?.text?.toString()
            else if (removePasswordSwitch?.isChecked != true && secureSwitch?.isChecked == true) {
                project.password
            } else
                null,
                removePasswordSwitch?.isChecked == true ||
                        setPasswordSwitch?.isChecked == true ||
                        secureSwitch?.isChecked == true,
                flattenAnnotationsSwitch?.isChecked == true,
                applyRedactionsSwitch?.isChecked == true,
                submitFormsSwitch?.isChecked == true,
                secureMode = secureSwitch?.isChecked == true,
                raw = true,
            )
        }

        dismiss()
    }
}
