package com.dorderio.app.utilities

import com.dorderio.app.model.Campaign
import com.dorderio.app.model.FormatSection
import com.dorderio.app.model.LayoutFormat

/*
 * Collections put together on the device rather than fetched: the user's own formats, and the
 * printable formats of several campaigns.
 */

/** The user's own formats, as one collection. */
fun customFormatsCampaign(formats: MutableList<LayoutFormat>): Campaign = Campaign().apply {
    stringId = FormatSection.CUSTOM_FORMATS_KEY
    this.formats = formats
}

/** The printable formats gathered from several campaigns, as one collection. */
fun printablesCampaign(formats: MutableList<LayoutFormat>): Campaign = Campaign().apply {
    stringId = FormatSection.PRINTABLE_FORMATS_KEY
    this.formats = formats
}

/**
 * The printable formats of [campaigns], each once; hidden formats are kept only with [showAll].
 */
fun printableFormats(campaigns: List<Campaign>, showAll: Boolean): List<LayoutFormat> =
    campaigns.asSequence()
        .flatMap { it.formats.asSequence() }
        .filter { it.printable && (showAll || !it.isHidden) }
        .distinctBy { it.id }
        .toList()
