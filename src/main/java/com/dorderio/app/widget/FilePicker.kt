package com.dorderio.app.widget

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.FileSource
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringRes
import com.dorderio.core.fragment.RecyclerDialogFragment
import com.dorderio.core.util.humanize
import com.dorderio.core.util.idExtra
import com.dorderio.core.util.indexExtra
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.setImageResourceId
import com.dorderio.core.util.showToastResFromFragment
import com.dorderio.core.util.stringIdExtra
import com.dorderio.core.util.textExtra
import com.dorderio.core.util.titleArgument

/**
 * Asks where a file comes from: the device (the system's file picker, for the "argMimeType" type, several files
 * with "argMultiSelect") or the user's PDFs. The choice goes to the screen that opened the picker, tagged with its
 * request id: "cmdFileSelected" with the picked Uri, "cmdFilesSelected" with the list of Uris, or
 * "cmdExecuteAction" with [FileSource.MY_PDFS].
 *
 * The PDF entry points pass the type as "item", the request id as "index" and the title as "text" instead.
 */
class FilePicker : RecyclerDialogFragment<FileSource>() {

    companion object {
        const val REQUEST_CODE = 9105
    }

    override val name = "File Picker"

    override val layoutRes get() = R.layout.dialog_options

    override fun getLayoutResId(viewType: Int) = R.layout.item_option

    override fun getItemsOrNull() = FileSource.values().toList()

    /** The id the opener compares the results with (its hash code). */
    private val requestId: Int
        get() = if (arguments?.containsKey("index") == true) indexExtra() else idExtra().toInt()

    private val multiSelect: Boolean
        get() = arguments?.getBoolean("argMultiSelect") == true

    override fun setupDialogBuilder(db: AlertDialog.Builder) {
        (titleArgument ?: textExtra())?.let { db.setTitle(it) }
    }

    override fun onItemClick(v: View, position: Int) {
        when (items[position]) {
            FileSource.DEVICE -> pickFromDevice()
            FileSource.MY_PDFS -> {
                // The PDF entry points (their id comes as "index") read it from count. Home, one
                // of them, tells its commands apart by id, so for them the event carries no id.
                BusEvent("cmdExecuteAction", id = requestId.takeUnless { arguments?.containsKey("index") == true },
                    count = requestId, data = FileSource.MY_PDFS,
                    flag = arguments?.getBoolean("argEditing")).post()
                dismiss()
            }
        }
    }

    /** Opens the system's file picker; the dialog stays until the file comes back. */
    private fun pickFromDevice() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(arguments?.getString("argMimeType") ?: stringIdExtra())
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiSelect)

        arguments?.getStringArray(Intent.EXTRA_MIME_TYPES)?.let { intent.putExtra(Intent.EXTRA_MIME_TYPES, it) }

        try {
            startActivityForResult(intent, REQUEST_CODE)
        } catch (e: Exception) {
            // No app takes the request
            logThrowable(5, e)
            showToastResFromFragment(R.string.please_use_another_app_as_the_source)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode != REQUEST_CODE || resultCode != Activity.RESULT_OK || data == null)
            return

        if (multiSelect) {
            // Several files come as clip data, a single one as the data
            val uris = data.clipData?.let { clip -> (0 until clip.itemCount).mapNotNull { clip.getItemAt(it).uri } }
                ?: listOfNotNull(data.data)
            BusEvent("cmdFilesSelected", id = requestId, count = requestId, data = uris).post()
        } else {
            val uri: Uri = data.data ?: return
            BusEvent("cmdFileSelected", id = requestId, count = requestId, data = uri).post()
        }

        dismiss()
    }

    override fun onCreateViewHolder(v: View, viewType: Int) = ViewHolder(v)

    inner class ViewHolder(v: View) : ItemViewHolder(v) {
        private val iconView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.ivIcon)!! }
        private val titleView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvTitle)!! }

        override fun bind(position: Int, item: FileSource) {
            when (item) {
                FileSource.DEVICE -> {
                    iconView.setImageResourceId(R.drawable.ic_insert_drive_file_24dp)
                    titleView.text = humanize(item.name)
                }
                FileSource.MY_PDFS -> {
                    iconView.setImageResourceId(R.drawable.ic_picture_as_pdf_24dp)
                    titleView.text = getStringRes(R.string.my_pdfs)
                }
            }
        }
    }
}
