package com.dorderio.app.fragments.editor

import com.dorderio.core.base.recycler.Recycler

/** Builds the list anew from its items and scrolls back to where it was. */
fun Recycler<*>.recreateAndRestore() = recreateLayoutManager(recreateAdapter = true, resetItems = true)
