package com.dorderio.core.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import java.io.File

/*
 * Sharing text, links and files with other apps.
 */

/** An intent that sends [text] as plain text. */
fun textIntent(text: String): Intent =
    Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)

private fun Context.startShareActivity(intent: Intent) {
    if (this !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    startActivity(intent)
}

/** Lets the user pick an app to send [text] to; [title] heads the picker and is the subject. */
fun Context.shareText(text: String, title: String? = null) {
    val intent = textIntent(text).apply { if (title != null) putExtra(Intent.EXTRA_SUBJECT, title) }
    startShareActivity(Intent.createChooser(intent, title))
}

fun Fragment.shareToAnyApp(text: String, subject: String? = null) {
    context?.shareText(text, subject)
}

/**
 * Sends [item] as text to the app [appPackageName]; when that app is missing, the failure is logged with
 * [descriptionForItem] and the user picks another app.
 */
fun Context.shareToApp(appPackageName: String, item: String, descriptionForItem: String? = null) {
    try {
        startShareActivity(textIntent(item).setPackage(appPackageName))
    } catch (e: ActivityNotFoundException) {
        writeLog(Log.WARN, descriptionForItem ?: "No app $appPackageName", e)
        shareText(item)
    }
}

fun Fragment.shareToApp(appPackageName: String, item: String, descriptionForItem: String? = null) {
    context?.shareToApp(appPackageName, item, descriptionForItem)
}

/** Opens an e-mail to [to] (or to no one yet) with [subject] and [body] in the user's mail app. */
fun Context.shareEmail(to: String? = null, subject: String? = null, body: String? = null) {
    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + (to ?: "")))
        .putExtra(Intent.EXTRA_SUBJECT, subject)
        .putExtra(Intent.EXTRA_TEXT, body)
    if (to != null) intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(to))
    startShareActivity(Intent.createChooser(intent, subject))
}

fun Context.sendEmail(to: String?, subject: String?, body: String?) = shareEmail(to, subject, body)

/** Lets the user pick an app to send [file] to, through the app's file provider; nothing happens without a file. */
fun Context.shareFile(file: File?, title: String? = null) {
    file ?: return
    val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
    val type = mimeTypeOf(file.extension) ?: "application/octet-stream"
    val intent = Intent(Intent.ACTION_SEND)
        .setType(type)
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    startShareActivity(Intent.createChooser(intent, title).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
}
