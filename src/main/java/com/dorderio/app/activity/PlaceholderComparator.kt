package com.dorderio.app.activity

import com.dorderio.app.model.TemplatePlaceholder

import java.util.Comparator

/**
 * Orders placeholders by their configured order; equal keys compare as zero.
 */
class PlaceholderComparator : Comparator<TemplatePlaceholder> {
    override fun compare(o1: TemplatePlaceholder, o2: TemplatePlaceholder): Int =
        compareValues(o1.config.order, o2.config.order)
}
