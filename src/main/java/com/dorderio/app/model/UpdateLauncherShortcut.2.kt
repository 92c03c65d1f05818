package com.dorderio.app.model

import android.content.Context
import android.content.Intent

import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat

import com.dorderio.businesscards.R
import com.dorderio.app.utilities.createContextIntent
import com.dorderio.core.base.getStringRes

fun updateLauncherShortcut(context: Context, project: VideoProject?) {

    if (project == null) {
        // A null project drops the single "editor" shortcut rather than leaving one that points at
        // a stale project.
        ShortcutManagerCompat.removeDynamicShortcuts(context, listOf("editor"))
    } else {
        val editShortcutInfoBuilder = ShortcutInfoCompat.Builder(context, "editor")
            .setIcon(IconCompat.createWithResource(context, R.drawable.ic_edit_accent_24dp))

        val title = project.title
        // Titles longer than 10 characters fall back to the generic edit label for the short form.
        val shortenedName = title.takeIf { it.isNotEmpty() && it.length <= 10 }
        editShortcutInfoBuilder.setShortLabel(shortenedName ?: getStringRes(R.string.edit))
        editShortcutInfoBuilder.setLongLabel(title.takeIf(String::isNotEmpty) ?: getStringRes(R.string.edit))

        val intent = context.createContextIntent(Pair("argProjectId", project.id))
        // With no intent, no shortcut is built and an existing one stays unchanged.
        intent ?: return
        intent.action = Intent.ACTION_VIEW

        val editShortcut: ShortcutInfoCompat = editShortcutInfoBuilder
            .setIntent(intent)
            .build()

        // Updates when a shortcut with this id exists, otherwise adds it.
        if (ShortcutManagerCompat.getDynamicShortcuts(context).any { it.id == editShortcut.id })
            ShortcutManagerCompat.updateShortcuts(context, listOf(editShortcut))
        else
            ShortcutManagerCompat.addDynamicShortcuts(context, listOf(editShortcut))
    }
}
