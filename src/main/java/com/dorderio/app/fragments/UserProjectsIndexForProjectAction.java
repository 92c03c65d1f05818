/*
 * Zero-argument Kotlin function that captures a MediaItem, the UserProjects instance and a
 * highlight flag, and on every invoke passes them, in that order, to
 * UserProjects.onIndexForProject, returning its result.
 */
package com.dorderio.app.fragments;

import com.dorderio.app.model.MediaItem;

import kotlin.jvm.functions.Function0;

public final class UserProjectsIndexForProjectAction implements Function0 {
    public final MediaItem mediaItem;
    public final UserProjects userProjects;
    public final boolean highlight;

    public UserProjectsIndexForProjectAction(MediaItem mediaItem, UserProjects userProjects, boolean highlight) {
        this.mediaItem = mediaItem;
        this.userProjects = userProjects;
        this.highlight = highlight;
    }

    @Override
    public final Object invoke() {
        return UserProjects.onIndexForProject(mediaItem, userProjects, highlight);
    }
}
