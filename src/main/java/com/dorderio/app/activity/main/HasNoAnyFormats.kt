/*
 * True when the export activity's formats repository reports no formats.
 */
package com.dorderio.app.activity.main

val ExportActivity.hasNoAnyFormats
    get() = !formatsRepo.hasAnyFormats()
