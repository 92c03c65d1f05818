/*
 * Adds an optional package name to titled icon info, null unless overridden.
 */
package com.dorderio.app.model

import com.dorderio.core.fragment.TitledIconInfo

interface HasPackageName: TitledIconInfo {
    val packageName: String? get() = null
}
