package com.dorderio.core.util

import androidx.fragment.app.Fragment

/** The text a prompt screen was opened with (`argPrompt`), null when it was opened without one. */
fun Fragment.promptText(): String? = arguments?.getString("argPrompt")?.takeIf { it.isNotBlank() }
