/*
 * Popup menu click listener bound to one folder row: it keeps the ProjectFolders screen, the row
 * position and the ProjectFolder, and forwards each clicked item with them to
 * ProjectFolders.onFolderMenuItemClick.
 */
package com.dorderio.app.fragments;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import com.dorderio.app.model.ProjectFolder;

public final class ProjectFoldersMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final ProjectFolders projectFolders;
    public final int position;
    public final ProjectFolder folder;

    public ProjectFoldersMenuListener(ProjectFolders projectFolders, int position, ProjectFolder folder) {
        this.projectFolders = projectFolders;
        this.position = position;
        this.folder = folder;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        ProjectFolders.onFolderMenuItemClick(this.projectFolders, this.position, this.folder, item);
        // Always reports the click as consumed, whatever the handler did.
        return true;
    }
}
