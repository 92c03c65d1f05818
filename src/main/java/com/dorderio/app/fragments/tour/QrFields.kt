/*
 * Shows the fields of the activity-scoped QrViewModel as a list of rows and feeds text edits and
 * image picks back into that view model. Each new state from the view model goes through
 * renderState, which registers an upload-progress slot for every field key and reloads the list
 * when the fields or the visible subset change. Text rows write values through updateField. Image
 * picks arrive as bus events: "cmdMediaSelected" decides between cropping, uploading and setting
 * the image directly. Crop results return through onActivityResult, and upload progress and
 * completion events update the progress slots and rows. Image methods act only on keys that
 * already have a progress slot.
 */
package com.dorderio.app.fragments.tour

import android.annotation.SuppressLint
import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.DatePicker
import android.widget.ProgressBar
import androidx.core.net.toFile
import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.canhub.cropper.CropImageView
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.fragments.DateTimeListenerHolder as DateTimeListenerHost
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitImage
import com.dorderio.app.model.BrandKitLogo
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.app.network.EditorUploader
import com.dorderio.app.utilities.CropImageActivity
import com.dorderio.app.utilities.removeSegment
import com.dorderio.app.viewmodel.qrcode.QrViewFieldState as QrFieldState
import com.dorderio.app.viewmodel.qrcode.QrViewField
import com.dorderio.app.viewmodel.qrcode.QrViewFieldType
import com.dorderio.app.viewmodel.qrcode.QrViewMode
import com.dorderio.app.viewmodel.qrcode.QrViewModel
import com.dorderio.app.viewmodel.qrcode.QrViewState
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.hideKeyboard
import com.dorderio.core.base.recycler.RecyclerItemHolder
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.base.stringOf
import com.dorderio.core.util.addOnEditorActionListener
import com.dorderio.core.util.addOnTextChangedListener
import com.dorderio.core.util.enabledAndFocusable
import com.dorderio.core.util.ioContext
import com.dorderio.core.util.launchWithCompletion
import com.dorderio.core.util.networkContext
import com.dorderio.core.util.normalizeUrl
import com.dorderio.core.util.parseUri
import com.dorderio.core.util.putArgs
import com.dorderio.core.util.setMargin
import com.dorderio.core.util.showToastResFromFragment
import com.dorderio.core.util.uiContext
import com.dorderio.core.util.withContextSafe
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max

abstract class QrFields : HiltRecyclerScreenFragment<QrViewField>() {
    /**
     * Full field map from the last render. renderState compares it with the next map, and a change
     * triggers a list reload.
     */
    private var previousFields: Map<QrViewField, QrFieldState>? = null
    /**
     * The visible subset of the fields from the last render, compared the same way so that showing
     * or hiding a row also reloads the list.
     */
    private var previousListFields: Map<QrViewField, QrFieldState>? = null
    /**
     * When a subclass sets this, it is passed to setViewMode(mode, true) as collection starts;
     * otherwise setViewMode() is called with no arguments.
     */
    open val mode: QrViewMode? = null
    var state: QrViewState? = null
        internal set

    override val layoutRes = R.layout.fragment_static_list

    /**
     * Outside standalone mode, holds the latest updateField coroutine for each field; a new
     * keystroke cancels the field's previous job before it launches the next one.
     */
    val fieldJobs = ConcurrentHashMap<QrViewField, Job>()
    /**
     * Forces renderState to reload on the first state after the view is created, even when the
     * fields equal the last rendered ones.
     */
    private var firstLoad = true
    /**
     * Field names whose picked image is to be cropped. It is filled in "cmdMediaSelected" and
     * cleared for a key after an EDIT_CARD crop result.
     */
    private val cropRequiredKeys: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
    /**
     * Per-key job that loads or crops an image. While the job is active, ProgressViewHolder keeps
     * the progress frame visible even when no upload percentage is set.
     */
    private val loadingJobs = ConcurrentHashMap<String, Job>()
    /**
     * Per-key upload progress: -1 means no upload to show, and 0 to 100 is a percentage. Whether a
     * key is present decides if image events for it are handled at all.
     */
    internal val uploadProgressMap = ConcurrentHashMap<String, Int>()

    val viewModel by activityViewModels<QrViewModel>()

    override val hasNavigationBar: Boolean
        get() = false

    /**
     * The RemoveBranding row follows the view state's isRemoveBranding flag instead of its own
     * isVisible. Every other row is kept when its state is visible. Row order is the iteration
     * order of viewModel.fields.
     */
    override fun getItemsOrNull(): List<QrViewField> {
        val fields = viewModel.fields
        return fields.filter { (field, fieldState) ->
            if (field == QrViewField.RemoveBranding) viewModel.state.value.viewState.isRemoveBranding
            else fieldState.isVisible
        }.keys.toList()
    }

    override fun isProSupported(): Boolean = false

    override fun refreshFromNetwork() {}

    /**
     * Every view type inflates the same row layout, and here createViewHolder returns a
     * TextFieldViewHolder for each of them.
     */
    override fun getLayoutResId(viewType: Int): Int = R.layout.item_qr_field

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)
        // Reset on each view creation so that a recreated view reloads its list on the first
        // state, even if the fields did not change.
        firstLoad = true

        // Collection is tied to the view lifecycle. Equal consecutive states are skipped, and
        // onStart applies the view mode before the first state arrives.
        viewModel.state
            .distinctUntilChanged { old, new -> old == new }
            .onStart { mode?.let { viewModel.setViewMode(it, true) } ?: viewModel.setViewMode() }
            .onEach { newState ->
                renderState(newState)
            }
            .launchIn(viewLifecycleOwner.lifecycleScope)
    }

    override fun getItemViewType(position: Int): Int {
        return when (items[position].type) {
            // Plain and URL text fields share view type 0 so their holders can be recycled for
            // each other; every other type uses its ordinal.
            QrViewFieldType.TEXT_FIELD, QrViewFieldType.TEXT_FIELD_URL -> 0
            else -> items[position].type.ordinal
        }
    }

    open fun cancelPhotoUpload(key: String) {
        // Only posts a command keyed by the field name; the bus listeners that receive it do the
        // actual cancelling.
        BusEvent("cmdPhotoUploadCancel", key).post()
    }

    override fun createViewHolder(v: View, viewType: Int): RecyclerItemHolder<QrViewField> = TextFieldViewHolder(v)

    fun isCropRequired(key: String): Boolean = cropRequiredKeys.contains(key)

    /**
     * Adds or removes the key in the concurrent crop set; removing an absent key has no effect.
     */
    fun setCropRequired(key: String, value: Boolean) {
        if (value) {
            cropRequiredKeys.add(key)
        } else {
            cropRequiredKeys.remove(key)
        }
    }

    /**
     * With both url and thumb null, setImage treats this as a full removal and drops the loading
     * job and any running upload for the key.
     */
    fun clearImage(key: String, url: String?) {
        setImage(key, url, null)
    }

    fun setImage(key: String, url: String?, thumbUrl: String?) {
        // Keys with no progress slot are ignored. This also means valueOf is only reached for
        // names that renderState registered from QrViewField keys.
        getUploadProgress(key) ?: return
        val field = QrViewField.valueOf(key)
        // Read before the view model changes so that onImageChanged receives the old value.
        val previousUrl = getFieldUrl(key)
        // Only the logo, photo and card-image fields store an image. Any other field leaves the
        // view model and the row unchanged.
        val shouldUpdateView = when (field) {
            QrViewField.AddLogo,
            QrViewField.AddLogoOrPhoto -> {
                // The logo size argument is passed as null here; the upload handlers pass the real
                // size instead.
                viewModel.setLogo(url, thumbUrl, null)
                true
            }
            QrViewField.AddPhoto -> {
                viewModel.setPhoto(url, thumbUrl)
                true
            }
            QrViewField.AddCardImage -> {
                viewModel.setCardImage(url, thumbUrl)
                true
            }
            else -> false
        }
        if (shouldUpdateView) {
            // Both values null means the image was removed, so the loading job is cancelled and
            // the upload cancel command is posted.
            if (url == null && thumbUrl == null) {
                setLoadingJob(key, null)
                cancelPhotoUpload(key)
            }

            // Called after the view model holds the new value and before the row is rebound.
            onImageChanged(field, previousUrl, url, thumbUrl)
            notifyItemChanged(field)
        }
    }

    /**
     * Hook for subclasses; it does nothing by default.
     */
    open fun onImageChanged(field: QrViewField, previousUrl: String?, url: String?, thumbUrl: String?) { }

    /**
     * Does nothing for keys without a progress slot.
     */
    fun setLoadingJob(key: String, job: Job?) {
        getUploadProgress(key) ?: return
        val field = QrViewField.valueOf(key)
        // A new job replaces the stored entry, and the row is rebound so the progress frame shows.
        // A null job removes and cancels the stored job without rebinding.
        if (job != null) {
            loadingJobs[key] = job
            notifyItemChanged(field)
        } else {
            loadingJobs.remove(key)?.cancel()
        }
    }

    fun setUploadProgress(key: String, progress: Int?) {
        if (uploadProgressMap.containsKey(key)) {
            // Keys without a slot are never added here, and null is stored as -1, which hides the
            // bar unless a loading job is active.
            uploadProgressMap[key] = progress ?: -1
        }
    }

    /**
     * Runs on the UI context and returns whether anything was rebound. The list is reloaded with
     * the visible rows when the full field map or the visible subset differs from the last
     * render, and always on the first render after the view is created.
     */
    open suspend fun renderState(newState: QrViewState): Boolean = withContextSafe(uiContext(), 5) {
        // Stored first so that code run by the reload below sees the new state.
        state = newState
        val fields = viewModel.fields
        // Every field key, and every image field of the shared (design) fields such as the QR's logo, gets an upload
        // progress slot so that image updates are accepted for it
        (fields.keys + newState.commonQrFields.keys.filter { it.isImage }).forEach { uploadProgressMap.putIfAbsent(it.name, -1) }
        val visibleItems = getItemsOrNull()
        val listFields = fields.filterKeys { it in visibleItems }
        // Both checks use map equality on the field states, so a value change in any field, even a
        // hidden one, reloads the list. For example, typing into a visible field changes both
        // maps, and hiding a field changes at least the visible subset.
        val changed = firstLoad || fields != previousFields || listFields != previousListFields
        previousFields = fields
        previousListFields = listFields
        firstLoad = false
        // reloadAndNotify rebinds every row, which is why unchanged states skip it.
        if (changed) reloadAndNotify()
        changed
    }

    /**
     * Returns silently when the fragment is not attached. Only the editor logo flow uses the
     * editor resizing logic; every other flow keeps the original size. imageKey goes to the
     * uploader, and the bus handlers below find the row again by the key carried in event.text.
     */
    fun uploadPickedMedia(media: Media, flow: MediaPickingFlow, context: BrandKitContext?, imageKey: String) {
        EditorUploader(
            activity ?: return,
            listOf(media),
            if (flow == MediaPickingFlow.EDITOR_QR_LOGO) EditorUploader.PhotoResizingLogic.Editor else EditorUploader.PhotoResizingLogic.Original,
            null,
            flow,
            context,
            imageKey
        ).upload()
    }

    @SuppressLint("ClickableViewAccessibility")
    inner class TextFieldViewHolder(v: View) : RecyclerScreenFragment<QrViewField>.BaseItemHolder(v), DatePickerDialog.OnDateSetListener {
        /**
         * Created without synchronization, because it is only touched from the holder's own view
         * callbacks.
         */
        val inputLayout by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextInputLayout>(R.id.til) }
        /**
         * Returning true consumes every touch, so the date field never takes focus or opens the
         * keyboard; the picker opens on ACTION_UP.
         */
        val touchListener by lazy {
            View.OnTouchListener { _, event ->
                onFieldTouched(this, event)
                true
            }
        }

        /**
         * True while bind fills the view, so that the text watcher does not write the bound value
         * back to the view model.
         */
        private var isBinding = false

        init {
            // Rows in standalone mode lose their outer margins.
            if (viewModel.state.value.viewState.isStandalone) {
                (inputLayout.layoutParams as? ViewGroup.MarginLayoutParams)?.setMargin(0)
            }

            // Hides the keyboard only when the field's IME action is Done.
            inputLayout.editText?.addOnEditorActionListener {
                if (inputLayout.editText?.imeOptions == EditorInfo.IME_ACTION_DONE) {
                    inputLayout.editText?.hideKeyboard(recycler?.fragment)
                }
            }

            inputLayout.editText?.addOnTextChangedListener { s, _, _, _ ->
                val adapterPosition = itemPosition ?: return@addOnTextChangedListener
                // The holder may be recycled or detached, so a missing position or item stops the
                // update.
                val field = recycler?.items?.getOrNull(adapterPosition) ?: return@addOnTextChangedListener
                val fragment = recycler as? QrFields ?: return@addOnTextChangedListener
                val viewModel = fragment.viewModel

                // Validation also runs during binding, so an invalid stored value shows its error
                // as soon as the row appears.
                val valid = viewModel.isValidValue(field, s.toString())
                inputLayout.isErrorEnabled = !valid

                // Only URL fields and Email get a message. Other invalid fields turn on the error
                // state with no text.
                if (field.type == QrViewFieldType.TEXT_FIELD_URL) {
                    inputLayout.error = if (!valid) stringOf(R.string.invalid_url) else null
                } else if (field == QrViewField.Email) {
                    inputLayout.error = if (!valid) stringOf(R.string.please_enter_a_valid_email_address) else null
                }

                // Values are trimmed before they are stored. For example, "  Ann " is saved as
                // "Ann" while the box still shows the spaces.
                if (!isBinding) {
                    val value = s.toString().trim()
                    // Standalone mode updates at once; otherwise each edit runs in its own job,
                    // and a faster edit cancels the one before it.
                    if (viewModel.state.value.viewState.isStandalone) {
                        viewModel.updateField(field, value)
                    } else {
                        fragment.fieldJobs[field]?.cancel()
                        fragment.fieldJobs[field] = fragment.lifecycleScope.launch {
                            viewModel.updateField(field, value)
                        }
                    }
                }
            }

            // The three actions match the icons chosen in bind. An empty birthday outside
            // standalone opens the picker, a filled birthday is cleared, and in standalone mode
            // any field except FirstName is hidden.
            inputLayout.setEndIconOnClickListener {
                val adapterPosition = itemPosition ?: return@setEndIconOnClickListener
                val field = recycler?.items?.getOrNull(adapterPosition) ?: return@setEndIconOnClickListener
                // Uses the stored value, not the text in the box, to pick the action.
                val value = viewModel.fields[field]?.value ?: ""

                val isDate = field == QrViewField.Birthday
                if (isDate && !viewModel.state.value.viewState.isStandalone && value.isEmpty()) {
                    showDatePicker()
                } else if (isDate && value.isNotEmpty()) {
                    (recycler as? QrFields)?.viewModel?.updateField(field, "")
                } else if (field != QrViewField.FirstName && viewModel.state.value.viewState.isStandalone) {
                    (recycler as? QrFields)?.viewModel?.updateField(field, isVisible = false)
                }
            }
        }

        private fun onFieldTouched(holder: TextFieldViewHolder, event: MotionEvent) {
            if (event.action == MotionEvent.ACTION_UP) {
                holder.showDatePicker()
            }
        }

        /**
         * Does nothing unless the screen runs in a ToolbarActivity. Both the initial and the
         * maximum date arguments are the current time in milliseconds.
         */
        fun showDatePicker() {
            var activity: ToolbarActivity? = null

            recycler?.toolbarActivity?.let { tempActivity ->
                activity = tempActivity
            }

            activity?.let {
                // The created dialog is cast to the listener host, and the holder registers itself
                // so that onDateSet receives the chosen date.
                DialogScreen.DATE_TIME_PICKER.create().run {
                    (this as DateTimeListenerHost).registerListener(this@TextFieldViewHolder)

                    putArgs(
                        "argDateTime" to System.currentTimeMillis(),
                        "argMaxDateTime" to System.currentTimeMillis()
                    )

                    it.showDialog(this)
                }
            }
        }

        /**
         * The value comes from the view model on every bind, so a recycled holder never keeps the
         * text of its previous field.
         */
        override fun bind(position: Int, item: QrViewField) {
            val value = viewModel.fields[item]?.value ?: ""
            inputLayout.editText?.run {
                val isDate = item == QrViewField.Birthday
                // A literal title wins over a resource title; with neither, the hint is cleared.
                inputLayout.hint = item.title ?: item.titleRes?.let { stringOf(it) }
                // No icon for FirstName, or for non-date fields outside standalone mode. For
                // example, Email in the editor has no icon, while Email in standalone mode gets
                // the remove icon.
                inputLayout.endIconMode = if (item == QrViewField.FirstName ||
                    !isDate && !viewModel.state.value.viewState.isStandalone
                ) {
                    TextInputLayout.END_ICON_NONE
                } else {
                    TextInputLayout.END_ICON_CUSTOM
                }
                inputLayout.setEndIconDrawable(
                    when {
                        isDate && !viewModel.state.value.viewState.isStandalone && value.isEmpty() -> {
                            R.drawable.ic_posts_24dp
                        }
                        isDate && value.isNotEmpty() -> {
                            R.drawable.ic_close_24dp
                        }
                        else -> {
                            R.drawable.ic_remove_24dp
                        }
                    }
                )
                // The birthday box takes no typing or long-press; its value only comes from the
                // picker.
                enabledAndFocusable = !isDate
                isLongClickable = !isDate
                // Set before inputType and setText, because both can fire the text watcher.
                isBinding = true
                // Fall back to plain text when the field declares no input class
                inputType = if ((item.inputType and 7) > 0) item.inputType else (item.inputType or InputType.TYPE_CLASS_TEXT)
                // Autofill hints need API 26. Calling with no hints clears any hints left on a
                // recycled holder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    item.autofillHint?.let {
                        setAutofillHints(it)
                    } ?: setAutofillHints()
                }

                // Cleared for other fields so that a recycled holder does not keep the date
                // behaviour.
                setOnTouchListener(if (isDate) touchListener else null)

                setText(value)
                isBinding = false
            }
        }

        /**
         * The month arrives 0-based and is stored day first without padding; year 1990, month 4
         * and day 7 become "7/5/1990".
         */
        override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
            (recycler as? QrFields)?.viewModel?.updateField(QrViewField.Birthday, "$dayOfMonth/${month + 1}/$year")
        }
    }

    /**
     * Subclasses supply the holder for image rows whose layout holds a progress frame and a bar.
     */
    abstract inner class ProgressViewHolder(v: View) : RecyclerScreenFragment<QrViewField>.BaseItemHolder(v) {
        private val progressFrame by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.flProgress) }
        val progressBar by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ProgressBar>(R.id.progressBar) }

        override fun bind(position: Int, item: QrViewField) {
            // Examples: 45 gives a determinate bar at 45 with the frame shown. 100 gives an
            // indeterminate bar. -1 with an active loading job shows an indeterminate frame, and
            // -1 with no job hides it.
            val progress = getUploadProgress(item.name) ?: -1
            progressBar.isIndeterminate = progress < 0 || progress == 100
            progressBar.progress = max(0, progress)
            progressFrame.isVisible = progress > -1 || (getLoadingJob(item.name)?.isActive ?: false)
        }
    }

    /**
     * Null means the key has no slot yet, and callers use that as their gate.
     */
    fun getUploadProgress(key: String) = uploadProgressMap[key]

    /** True until the first state has been shown. */
    internal var isFirstLoad: Boolean
        get() = firstLoad
        set(value) {
            // Setting true makes the next renderState reload the list whatever the fields are.
            firstLoad = value
        }

    /** The text field states last shown, to compare the next state with. */
    internal var fieldStates: Map<QrViewField, QrFieldState>?
        get() = previousFields
        set(value) {
            // Setting null makes the next comparison in renderState differ, so the list reloads.
            previousFields = value
        }

    /** The shared (design) field states last shown, to compare the next state with. */
    internal var previousStates: Map<QrViewField, QrFieldState>? = null

    /** Rebinds the row of [field] if the list shows it. */
    fun addItemToEnd(field: QrViewField) {
        if (field in items)
            notifyItemChanged(field)
    }

    /** Rebinds only the [part] (e.g. "validation") of the row of [field]. */
    fun updateFieldState(field: QrViewField, part: String) {
        if (field in items)
            notifyItemChanged(field, part)
    }

    /**
     * Null for unregistered keys; otherwise the current value of that field's state.
     */
    fun getFieldUrl(key: String): String? =
        getUploadProgress(key)?.let { viewModel.fields[QrViewField.valueOf(key)]?.value }

    /**
     * Null for unregistered keys or when no loading job is stored.
     */
    fun getLoadingJob(key: String): Job? =
        getUploadProgress(key)?.let { loadingJobs[key] }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Crop requests use 203 plus the field's ordinal as request code
        val adapterPosition = requestCode - 203
        // Codes outside the field range are ignored. For example, 205 maps to the field with
        // ordinal 2.
        if (adapterPosition in QrViewField.entries.indices) {
            QrViewField.entries[adapterPosition].let { field ->
                if (resultCode != Activity.RESULT_OK) {
                    clearImage(field.name, null)
                } else {
                    val result = CropImageActivity.getActivityResult(data)
                    val newUri = result?.uriContent
                    if (newUri == null) {
                        showToastResFromFragment(R.string.failed_to_load_image)
                        clearImage(field.name, null)
                    } else {
                        // toFile accepts only file-scheme URIs and throws for any other scheme.
                        val path = newUri.toFile().path
                        // On the card editor the cropped local file is used directly as both image
                        // and thumbnail, and the crop flag is cleared. Other screens wrap it as an
                        // asset and upload it through the logo flow.
                        if (screen == Screen.EDIT_CARD) {
                            setCropRequired(field.name, false)
                            setImage(field.name, path, path)
                        } else {
                            Media(Media.typeAsset).apply {
                                assetId = path
                                epochDate = System.currentTimeMillis()
                                mediaId = path
                                url = path
                                fileUrl = path
                                // The upload runs only when the result has a crop rectangle; size
                                // and originalSize both take that rectangle's width and height.
                                result.cropRect?.run {
                                    size = Size(width(), height())
                                    originalSize = size.copy()
                                    uploadPickedMedia(this@apply, MediaPickingFlow.QR_LOGO, null, field.name)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Dispatches bus events by key and ignores any key not listed.
     */
    @Suppress("unused")
    open fun onEventMainThread(event: BusEvent) {
        when (event.key) {
            "cmdNotifyProUnlocked" -> {
                viewModel.refreshModeFlags()
            }
            "cmdBrandKitElementSelected" -> {
                // Standalone mode handles the logo and image flows; the editor handles only the
                // editor logo flow. The other handlers below use the same filter.
                val shouldHandleEvent =
                    if (viewModel.state.value.viewState.isStandalone) event.pickingFlow == MediaPickingFlow.QR_LOGO || event.pickingFlow == MediaPickingFlow.QR_IMAGE
                    else event.pickingFlow == MediaPickingFlow.EDITOR_QR_LOGO

                if (shouldHandleEvent) {
                    // event.text carries the field key, and only registered keys go on.
                    val key = event.text ?: return
                    getUploadProgress(key) ?: return
                    // Logo flows read a BrandKitLogo and the image flow reads a BrandKitImage; any
                    // other payload gives null media.
                    val media = if (event.pickingFlow == MediaPickingFlow.QR_LOGO || event.pickingFlow == MediaPickingFlow.EDITOR_QR_LOGO) {
                        (event.data as? BrandKitLogo)?.let { logo ->
                            logo.toMedia().also {
                                // For logoType 2 the media is marked with the svg extension. In
                                // the standalone logo flow its url is also replaced by the logo's
                                // downloadUrl.
                                if (logo.logoType == 2) {
                                    it.confirmedExtension = "svg"
                                    if (event.pickingFlow == MediaPickingFlow.QR_LOGO) {
                                        it.url = logo.downloadUrl
                                    }
                                }
                            }
                        }
                    } else {
                        (event.data as? BrandKitImage)?.toMedia()
                    }
                    // Re-posted as "cmdMediaSelected", which the branch further down handles, so
                    // brand-kit picks take the same path as other picks.
                    BusEvent(
                        "cmdMediaSelected",
                        event.text,
                        media = media,
                        pickingFlow = event.pickingFlow
                    ).post()
                }
            }
            "cmdPhotoUploadProgressUpdate" -> {
                val shouldHandleEvent =
                    if (viewModel.state.value.viewState.isStandalone) event.pickingFlow == MediaPickingFlow.QR_LOGO || event.pickingFlow == MediaPickingFlow.QR_IMAGE
                    else event.pickingFlow == MediaPickingFlow.EDITOR_QR_LOGO

                if (shouldHandleEvent) {
                    val key = event.text ?: return
                    getUploadProgress(key) ?: return
                    val field = QrViewField.valueOf(key)
                    // Progress for a field that is not in the list is dropped.
                    items.indexOf(field).takeIf { it > -1 }?.let { index ->
                        val progress = event.count
                        val previousProgress = getUploadProgress(key) ?: -1
                        // Only proceed if the progress has increased
                        if (progress > previousProgress) {
                            // For example, going from -1 to 0 stores 0 and rebinds the row so the
                            // frame appears. Going from 30 to 45 sets the bar in place when its
                            // holder is on screen, and otherwise rebinds. A 20 arriving after 45
                            // is dropped.
                            setUploadProgress(key, progress)

                            if (previousProgress in 0..100) {
                                (recyclerView.findViewHolderForAdapterPosition(getViewPosition(index)) as? ProgressViewHolder)?.progressBar?.run {
                                    this.progress = progress
                                } ?: notifyItemChanged(index)
                            } else {
                                // Coming from -1 the bar is still hidden, so the whole row must be
                                // rebound to show the frame.
                                notifyItemChanged(index)
                            }
                        }
                    }
                }
            }
            "cmdPhotoUploaded" -> {
                // Only logo flows reach the logo path; a standalone image upload is written as the
                // card image in the branch below.
                val shouldHandleEvent =
                    if (viewModel.state.value.viewState.isStandalone) event.pickingFlow == MediaPickingFlow.QR_LOGO
                    else event.pickingFlow == MediaPickingFlow.EDITOR_QR_LOGO

                if (shouldHandleEvent) {
                    val key = event.text ?: return
                    getUploadProgress(key) ?: return
                    // For an svg outside the editor, progress 100 keeps an indeterminate bar while
                    // setLogo runs on the network context. A second launch on lifecycleScope's
                    // main dispatcher then resets the slot and rebinds the row.
                    if (event.media?.confirmedExtension == "svg" && event.pickingFlow != MediaPickingFlow.EDITOR_QR_LOGO) {
                        setUploadProgress(key, 100)
                        notifyItemChanged(QrViewField.valueOf(key))
                        lifecycleScope.launch(networkContext) {
                            val media = event.media!!
                            viewModel.setLogo(media.url, media.thumbUrl, media.size)
                            lifecycleScope.launch {
                                setUploadProgress(key, null)
                                notifyItemChanged(QrViewField.valueOf(key))
                            }
                        }
                    } else {
                        // For other media the slot is reset to -1 and the logo is written at once;
                        // there is no rebind here.
                        setUploadProgress(key, null)
                        viewModel.setLogo(event.media!!.url, event.media!!.thumbUrl, event.media!!.size)
                    }
                } else if (viewModel.state.value.viewState.isStandalone && event.pickingFlow == MediaPickingFlow.QR_IMAGE) {
                    val key = event.text ?: return
                    getUploadProgress(key) ?: return

                    setUploadProgress(key, null)
                    viewModel.setCardImage(event.media!!.url, event.media!!.thumbUrl)
                }
            }
            "cmdMediaSelected" -> {
                val shouldHandleEvent =
                    if (viewModel.state.value.viewState.isStandalone) event.pickingFlow == MediaPickingFlow.QR_LOGO || event.pickingFlow == MediaPickingFlow.QR_IMAGE
                    else event.pickingFlow == MediaPickingFlow.EDITOR_QR_LOGO
                if (shouldHandleEvent) {
                    val key = event.text ?: return
                    getUploadProgress(key) ?: return
                    // Any earlier upload for this key is reset and cancelled before the new pick
                    // is handled.
                    setUploadProgress(key, -1)
                    cancelPhotoUpload(key)

                    val media = event.media!!
                    val field = QrViewField.valueOf(key)
                    val isDoubleListingCard = field == QrViewField.AddCardImage
                    // Card images use 1056x480 at 11:5 with a minimum of 352x160. Every other
                    // field uses 344x344 at 1:1 with a minimum of 40x40.
                    val targetWidth = if (isDoubleListingCard) 1056 else 344
                    val targetHeight = if (isDoubleListingCard) 480 else 344
                    val aspectX = if (isDoubleListingCard) 11 else 1
                    val aspectY = if (isDoubleListingCard) 5 else 1
                    val minWidth = if (isDoubleListingCard) targetWidth / 3 else 40
                    val minHeight = if (isDoubleListingCard) targetHeight / 3 else 40

                    // Card images are cropped unless they are library photos that already match the card ratio
                    // (a 300x300 library photo is still cropped); logos are cropped when they are not square
                    val shouldCrop = if (screen == Screen.EDIT_CARD) {
                        // Exact float comparison. For example, 2200x1000 gives 2.2, which equals
                        // 11f/5, while 2201x1000 does not. On the card editor only the image flow
                        // can be cropped, so logos there are never cropped.
                        val arePhotosTheSameRatio =
                            media.size.width / media.size.height == aspectX.toFloat() / aspectY
                        val areDimensionsPerfect =
                            media.size.width == 300f && media.size.height == 300f
                        val isLibraryPhoto = media.type == Media.typeLibrary
                        event.pickingFlow == MediaPickingFlow.QR_IMAGE && !(isLibraryPhoto && arePhotosTheSameRatio && !areDimensionsPerfect)
                    } else if (event.pickingFlow == MediaPickingFlow.QR_LOGO &&
                        media.size.height != media.size.width
                    ) {
                        // Outside the card editor, a logo such as 400x300 is cropped to square,
                        // while a 500x500 logo is not.
                        true
                    } else {
                        false
                    }
                    setCropRequired(key, shouldCrop)

                    // SVG thumbnails are shown through their PNG version
                    var mediaUrl =
                        if (media.thumbUrl?.endsWith(".svg", true) == true)
                            media.thumbUrl?.replace(".svg", ".png", true)
                        else
                            media.thumbUrl

                    // With no thumbnail at all, the file URL is shown instead.
                    if (mediaUrl == null)
                        mediaUrl = media.fileUrl
                    var fileUrl = media.fileUrl
                    // When the media has no file URL, a non-svg URL takes its best "largeweb"
                    // version, or the URL with that segment removed. An svg takes the PNG
                    // thumbnail URL worked out above.
                    if (fileUrl == null) {
                        fileUrl = if (media.confirmedExtension != "svg") {
                            if (media.url?.endsWith(".svg", true) != true)
                                media.getBestLargeVersion("/largeweb/".removeSurrounding("/"))
                                    ?.url
                                    ?: media.url?.removeSegment("/largeweb/")
                            else
                                mediaUrl
                        } else
                            mediaUrl
                    }
                    // Set before any crop or upload so the row shows the pick at once.
                    setImage(key, fileUrl, mediaUrl)

                    if (isCropRequired(key)) {
                        // Local media is cropped straight from its own file URL. Other media is
                        // cropped inside a loading job from the derived URL.
                        if (media.isUploadable) {
                            startImageCrop(
                                aspectX,
                                aspectY,
                                targetWidth,
                                targetHeight,
                                minWidth,
                                minHeight,
                                field,
                                media.fileUrl!!.normalizeUrl().parseUri()
                            )
                        } else {
                            setLoadingJob(key, lifecycleScope.launchWithCompletion(
                                block = {
                                    fileUrl?.let {
                                        startImageCrop(
                                            aspectX,
                                            aspectY,
                                            targetWidth,
                                            targetHeight,
                                            minWidth,
                                            minHeight,
                                            field,
                                            Uri.parse(it)
                                        )
                                    }
                                },
                                onCompletion = { error ->
                                    if (error != null && matchesMediaUrl(key, fileUrl, media)) {
                                        // On failure the image is cleared only while the field
                                        // still holds this media, so a newer pick is not wiped.
                                        lifecycleScope.launch {
                                            clearImage(key, null)
                                            showToastResFromFragment(R.string.failed_to_load_image)
                                        }
                                    }
                                }
                            ))
                        }
                    } else {
                        // Nothing is cropped from here on. Uploadable media on the card editor is
                        // set again inside a loading job, and on other screens it is uploaded with
                        // any brand-kit context carried by the event.
                        if (screen == Screen.EDIT_CARD && media.isUploadable) {
                            setLoadingJob(key, lifecycleScope.launch {
                                setImage(key, fileUrl, mediaUrl)
                            })
                        } else {
                            if (media.isUploadable) {
                                uploadPickedMedia(media, event.pickingFlow!!, event.data as? BrandKitContext, key)
                            } else if (screen == Screen.EDIT_CARD && media.type != Media.typeLibrary) {
                                // Non-library, non-uploadable media on the card editor is set on
                                // the IO context with its own thumbnail; a failure clears the
                                // field and shows a toast.
                                setLoadingJob(key, lifecycleScope.launchWithCompletion(
                                    ioContext,
                                    block = {
                                        setImage(key, fileUrl, media.thumbUrl)
                                    },
                                    onCompletion = { error ->
                                        if (error != null) {
                                            clearImage(key, null)
                                            showToastResFromFragment(R.string.failed_to_load_image)
                                        }
                                    }
                                ))
                            } else {
                                // Outside the card editor, non-uploadable media counts as already
                                // uploaded and goes straight to the "cmdPhotoUploaded" handler
                                // above.
                                if (screen != Screen.EDIT_CARD) {
                                    // SVG media gets its extension confirmed and a PNG thumbnail
                                    media.let {
                                        if (it.url?.endsWith(".svg", true) == true) {
                                            it.confirmedExtension = "svg"
                                            if (it.thumbUrl == null)
                                                it.thumbUrl = it.url?.replace(".svg", ".png", true)
                                        }
                                    }
                                    BusEvent(
                                        "cmdPhotoUploaded",
                                        key,
                                        data = event.data,
                                        media = media,
                                        pickingFlow = event.pickingFlow
                                    ).post()
                                }

                                // Library media whose derived file URL differs from its own URL is
                                // set again inside a loading job.
                                if (media.type == Media.typeLibrary && fileUrl != null && fileUrl != media.url) {
                                    setLoadingJob(key, lifecycleScope.launch {
                                        setImage(key, fileUrl, mediaUrl)
                                    })
                                }
                            }
                        }
                    }
                }
            }
            else -> {}
        }
    }

    /**
     * Opens the crop screen for a field's picked image with the given ratio, output size and
     * minimum size. Nothing happens when the fragment is detached.
     */
    internal fun startImageCrop(
        aspectX: Int,
        aspectY: Int,
        targetWidth: Int,
        targetHeight: Int,
        minWidth: Int,
        minHeight: Int,
        field: QrViewField,
        newUri: Uri
    ) {
        val cropBuilder = CropImageActivity.CropBuilder(newUri)
        cropBuilder.setAspectRatio(
            aspectX,
            aspectY
        )
        // RESIZE_INSIDE scales the result down to fit within the target box, keeping the ratio.
        cropBuilder.setRequestedSize(
            targetWidth,
            targetHeight,
            CropImageView.RequestSizeOptions.RESIZE_INSIDE
        )
        // Lossy WEBP is used below API 30, because WEBP_LOSSLESS only exists from API 30.
        cropBuilder.setOutputCompressFormat(
            if (Build.VERSION.SDK_INT < 30)
                Bitmap.CompressFormat.WEBP
            else
                Bitmap.CompressFormat.WEBP_LOSSLESS
        )
        cropBuilder.options.outputCompressQuality = 100
        cropBuilder.setMinCropResultSize(
            minWidth,
            minHeight
        )
        // The screen title is the field's title resource.
        cropBuilder.setActivityTitle(stringOf(field.titleRes!!))

        activity?.let {
            // The request code encodes the field ordinal so that onActivityResult can find the
            // field again.
            startActivityForResult(
                cropBuilder.createIntentForActivity(it),
                203 + field.ordinal
            )
        }
    }

    /**
     * True when the field still holds either the URL used by the job or the media's own URL.
     */
    internal fun matchesMediaUrl(key: String, url: String?, media: Media): Boolean {
        return getFieldUrl(key) == url || getFieldUrl(key) == media.url
    }
}
