package com.dorderio.app.utilities

import com.dorderio.businesscards.R
import com.dorderio.core.base.stringOf

/** Texts shown by the web screen (WebContainerActivity's "text" argument), as HTML. */
object WebTexts {

    /** Asks a signed-out user to upgrade. */
    fun upgradeText(): String = "<h2>${stringOf(R.string.upgrade_now)}</h2>"
}
