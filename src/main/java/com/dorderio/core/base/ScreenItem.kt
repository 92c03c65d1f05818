/*
 * A named item that builds its own DialogScreenFragment through create.
 */
package com.dorderio.core.base

import com.dorderio.core.fragment.DialogScreenFragment

interface ScreenItem : NamedItem {
    fun create(): DialogScreenFragment
}
