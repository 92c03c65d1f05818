package com.dorderio.app.utilities

/** The signed-in account is one of the team's own, used to act for and look at users' content. */
val isImpersonating: Boolean
    get() = isInternalUser()
