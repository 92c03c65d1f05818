package com.dorderio.core.util

import java.util.concurrent.ConcurrentHashMap

/*
 * Other names under which the screens use FragmentLazyView: the same constructor
 * (fragment, id, optional) and the same lazily found, per-view-reset value.
 */

typealias LazyView<T> = FragmentLazyView<T>

typealias LazyFragmentView<T> = FragmentLazyView<T>

typealias FragmentViewLazy<T> = FragmentLazyView<T>

/**
 * The lifecycle callbacks FragmentLazyView registers, one per fragment manager (by hash code); callbacks that released
 * their manager are not handed out again, so a later lazy view registers anew.
 */
internal val fragmentLazyViewCallbacks = object : ConcurrentHashMap<Int, FragmentLazyViewCallbacks>() {
    override fun get(key: Int) = super.get(key)?.takeIf { it.fragmentManager != null }
}
