/*
 * Callback bound to one FriendProjects instance: whatever argument it receives, invoking it calls
 * unfollowThisUser on that instance and then returns Unit.INSTANCE.
 */
package com.dorderio.app.fragments;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class FriendProjectsDismissFunction implements Function1 {
    public final FriendProjects friendProjects;

    public FriendProjectsDismissFunction(FriendProjects friendProjects) {
        this.friendProjects = friendProjects;
    }

    @Override
    public final Object invoke(Object dialog) {
        // The dialog argument is never read.
        this.friendProjects.unfollowThisUser();
        return Unit.INSTANCE;
    }
}
