/*
 * Gets the PDF folder through a fragment's activity, or null when the fragment has no activity.
 */
package com.dorderio.app.utilities

import com.dorderio.core.fragment.ScreenFragment

fun externalPdfFolder(fragment: ScreenFragment) = fragment.activity?.getPdfFolder()
