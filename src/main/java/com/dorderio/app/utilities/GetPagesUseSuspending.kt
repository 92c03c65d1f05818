/*
 * Counts the document's pages, then closes the document after the count is read.
 */
package com.dorderio.app.utilities

suspend fun PdfDocument.countPagesUseSuspending(): Int =
    useSuspendingFillPages(this) {
        it.getPageCount()
    }
