/*
 * Calls onPause on the given recycler, as a reusable function value.
 */
package com.dorderio.core.activity

import com.dorderio.core.base.recycler.BaseRecycler

object DispatchOnPause : (BaseRecycler<*>) -> Unit {
    override fun invoke(p1: BaseRecycler<*>) = p1.onPause()
}
