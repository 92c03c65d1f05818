/*
 * Predicate that is true only when a target's network equals App.LINKEDIN and isPage holds.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.SocialTarget
import com.dorderio.app.utilities.App

private object UnsupportedLinkedInPageFilterA : (SocialTarget) -> Boolean {
    override fun invoke(target: SocialTarget) = target.network == App.LINKEDIN && target.isPage
}
