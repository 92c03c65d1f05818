/*
 * Keeps a single dynamic launcher shortcut, id "editor", pointing at the project being edited.
 * Each overload builds a ShortcutInfoCompat with an edit icon, labels taken from the title and an
 * ACTION_VIEW intent. It then updates the shortcut when one with that id is already registered and
 * adds it otherwise. A null project id or a null VideoProject removes the shortcut instead, and
 * because both overloads share the id, the latest call wins.
 */
package com.dorderio.app.model

import android.content.Context
import android.content.Intent

import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat

import com.dorderio.app.PdfRedirectActivity
import com.dorderio.app.RedirectActivity
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.createContextIntent
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringRes
import com.dorderio.core.util.createIntent
import com.dorderio.core.util.fileToUri

import java.io.File

/**
 * PDF projects open PdfRedirectActivity with the local file as the data URI. Other projects open
 * RedirectActivity with the OPEN_EDITOR ordinal and the id, plus the project's JSON when a project
 * is given.
 */
fun updateLauncherShortcut(projectId: String?, context: Context, title: String, project: Project?) {
    if (projectId != null) {
        // The short label falls back to the edit string when the title is empty or longer than 10
        // characters, so "Brochure" (8) is kept but "Summer Flyer" (12) is not. The long label
        // falls back only when the title is empty.
        val shortcut = ShortcutInfoCompat.Builder(context, "editor")
            .setIcon(IconCompat.createWithResource(context, R.drawable.ic_edit_accent_24dp))
            .setShortLabel(if (title.length <= 0 || title.length > 10) getStringRes(R.string.edit) else title)
            .setLongLabel(if (title.isEmpty()) getStringRes(R.string.edit) else title)
            .setIntent(
                (if (project != null && project.isPdf()) createIntent(
                    context,
                    PdfRedirectActivity::class.java
                ).setData(File(project.localPath).fileToUri())
                else (
                    if (project != null)
                        createIntent(
                            context, RedirectActivity::class.java,
                            "index" to RedirectTarget.OPEN_EDITOR.ordinal,
                            "item" to projectId,
                            "argProject" to project.toJson()
                        )
                    else createIntent(
                        context, RedirectActivity::class.java,
                        "index" to RedirectTarget.OPEN_EDITOR.ordinal,
                        "item" to projectId
                    )
                    ))
                    .setAction(Intent.ACTION_VIEW)
            )
            .build()

        // Checks the current dynamic shortcuts so that an existing "editor" entry is updated in
        // place rather than added again.
        if (ShortcutManagerCompat.getDynamicShortcuts(context).any { it.id == shortcut.id })
            ShortcutManagerCompat.updateShortcuts(context, listOf(shortcut))
        else
            ShortcutManagerCompat.addDynamicShortcuts(context, listOf(shortcut))
    } else
        ShortcutManagerCompat.removeDynamicShortcuts(context, listOf("editor"))
}

fun updateLauncherShortcut(context: Context, project: VideoProject?) {

    if (project == null) {
        ShortcutManagerCompat.removeDynamicShortcuts(context, listOf("editor"))
    } else {
        val editShortcutInfoBuilder = ShortcutInfoCompat.Builder(context, "editor")
            .setIcon(IconCompat.createWithResource(context, R.drawable.ic_edit_accent_24dp))

        val title = project.title
        val shortenedName = title.takeIf { it.isNotEmpty() && it.length <= 10 }
        editShortcutInfoBuilder.setShortLabel(shortenedName ?: getStringRes(R.string.edit))
        editShortcutInfoBuilder.setLongLabel(title.takeIf(String::isNotEmpty) ?: getStringRes(R.string.edit))

        val intent = context.createContextIntent(Pair("argProjectId", project.id))
        // If no intent can be created, the function returns here and any existing "editor"
        // shortcut stays as it was.
        intent ?: return
        intent.action = Intent.ACTION_VIEW

        val editShortcut: ShortcutInfoCompat = editShortcutInfoBuilder
            .setIntent(intent)
            .build()

        if (ShortcutManagerCompat.getDynamicShortcuts(context).any { it.id == editShortcut.id })
            ShortcutManagerCompat.updateShortcuts(context, listOf(editShortcut))
        else
            ShortcutManagerCompat.addDynamicShortcuts(context, listOf(editShortcut))
    }
}
