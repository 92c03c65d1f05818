package com.dorderio.app.utilities

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.model.Incentive
import com.dorderio.app.model.Project
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.checkOrRequestPermissions
import com.dorderio.core.util.toolbarActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException

/** Request code of the storage permission asked for before a file is picked. */
private const val FILE_ACCESS_REQUEST_CODE = 5002

/**
 * Runs [onGranted] once files may be read: at once where no storage permission is needed or it is
 * held, otherwise the permission is asked for (request 5002) and the screen retries on its result.
 */
fun ToolbarActivity.requestFileAccess(onGranted: () -> Unit) {
    val needsPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
    if (!needsPermission || checkOrRequestPermissions(FILE_ACCESS_REQUEST_CODE, Manifest.permission.READ_EXTERNAL_STORAGE))
        onGranted()
}

/** Records that a paid conversion to PDF was started from this screen. */
fun Fragment.onConvertToPdfStarted() {
    Analytics.logEvent("Convert to PDF started", "screen" to javaClass.simpleName)
}

/** Records that a paid PDF tool (merge, split, shrink, convert from PDF) was started. */
fun Fragment.onPdfToolStarted() {
    Analytics.logEvent("PDF tool started", "screen" to javaClass.simpleName)
}

/**
 * Asks the user for what the account lacks for a PDF tool: the validated e-mail address, which the
 * free tools require (a business account needs none), or, where the account has that, the upgrade
 * to the paid plan, which the paid tools require.
 */
fun Fragment.promptAccountVerification() {
    toolbarActivity?.let { if (isEmailVerified || isBusinessUser) openUpgrade(it, "PDF tools") else Incentive.VALIDATE.start(it) }
}

/**
 * Copies the file at [uri] into the app's storage and opens it as a PDF project in [folderId] (0 for
 * none), then hands the project to [onImported] on the main thread. [via] and [title] name where
 * the import came from and what it is for in the analytics event. With [askPassword], an encrypted
 * PDF whose password is not yet stored goes to the password screen instead.
 */
fun ToolbarActivity.importFile(
    uri: Uri,
    via: String,
    title: String,
    folderId: Long = 0L,
    askPassword: Boolean = false,
    onImported: (Project) -> Unit
) {
    Analytics.logEvent("Import file", mapOf("via" to via, "action" to title))
    lifecycleScope.launch {
        val project = try { withContext(Dispatchers.IO) {
            val name = uri.lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotBlank() } ?: "file.pdf"
            val file = File(File(filesDir, "imports").apply { mkdirs() }, name)
            contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } }
                ?: return@withContext null
            Project.openProjectForPath(file.path, this@importFile, userPrefs(), folderId) to file.isEncryptedPdf()
        } } catch (e: IOException) {
            null
        } catch (e: SecurityException) {
            null
        }
        val (imported, encrypted) = project ?: (null to false)
        if (imported == null)
            showErrorMessage(getString(com.dorderio.businesscards.R.string.unable_open_file))
        else if (askPassword && encrypted && imported.password.isEmpty())
            startActivity(
                android.content.Intent(this@importFile, com.dorderio.app.activity.PdfPasswordActivity::class.java)
                    .putExtra("item", imported.filePath)
                    .putExtra("index", com.dorderio.app.model.FileAction.ENTER_PASSWORD.ordinal)
            )
        else
            onImported(imported)
    }
}

/** Whether the PDF names an encryption dictionary, that is, needs a password to be read. */
private fun File.isEncryptedPdf(): Boolean {
    val marker = "/Encrypt".toByteArray()
    var matched = 0
    inputStream().buffered().use { input ->
        while (true) {
            val b = input.read()
            if (b < 0) return false
            matched = if (b.toByte() == marker[matched]) matched + 1 else if (b.toByte() == marker[0]) 1 else 0
            if (matched == marker.size) return true
        }
    }
}
