/*
 * Wraps a WeakReference in a class that holds no other state.
 */
package com.dorderio.core.util

import java.lang.ref.WeakReference

class WeakRefHolder<T : Any>(val weakRef: WeakReference<T>)
