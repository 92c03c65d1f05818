/*
 * Returns the company's first stored layout format whose stringId equals the given format's, or
 * null when none matches.
 */
package com.dorderio.app.fragments.template

import com.dorderio.app.model.LayoutFormat

fun Templates.findMatchingFormat(format: LayoutFormat) = formatsRepository.getFormats(companyId).find { it.stringId == format.stringId }
