/*
 * Function object that forwards each invocation to the given recycler's onDestroyView.
 */
package com.dorderio.core.base.recycler

object DestroyViewRef3 : (BaseRecycler<*>) -> Unit {
    override fun invoke(recycler: BaseRecycler<*>) = recycler.onDestroyView()
}
