/*
 * Stateless click listener that forwards each clicked view to UserProjects.onHomeClick.
 */
package com.dorderio.app.fragments;

import android.view.View;

public final class UserProjectsHomeClickListener implements View.OnClickListener {
    public UserProjectsHomeClickListener() {}

    @Override
    public final void onClick(View view) {
        UserProjects.onHomeClick(view);
    }

    public UserProjectsHomeClickListener(int i) {}
}
