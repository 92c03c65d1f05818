package com.dorderio.app.model

import com.dorderio.core.fragment.TitledIconInfo

/**
 * An entry of the PDF tools lists: a titled action with a description, free or for paid plans.
 */
interface ActionBarHost : TitledIconInfo {
    val ordinal: Int

    /** Text under the title; null for none. */
    val descriptionRes: Int?

    /** Available without the paid plan. */
    val isFree: Boolean
}
