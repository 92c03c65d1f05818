/*
 * True when the export activity's formats repository returns no formats.
 */
package com.dorderio.app.activity.main

val ExportActivity.isFormatsEmpty
    get() = formatsRepo.formats().isEmpty()
