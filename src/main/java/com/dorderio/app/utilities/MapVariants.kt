package com.dorderio.app.utilities

/**
 * The Google Fonts variants ("regular", "italic", "700", "700italic") under which a brand kit font source of this
 * variant is written: its normalized form; an empty variant is the regular style.
 */
fun String.mapVariants(): List<String> = listOf(normalizeVariant())
