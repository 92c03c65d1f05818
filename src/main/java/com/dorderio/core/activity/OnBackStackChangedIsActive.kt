/*
 * Exposes a Fragment's isActive extension value through a plain object function.
 */
package com.dorderio.core.activity

import androidx.fragment.app.Fragment
import com.dorderio.core.util.isActive

object OnBackStackChangedIsActive {
    fun get(o: Fragment) = o.isActive
}
