package com.dorderio.app.utilities

import com.dorderio.businesscards.R

/** Label of the button that spends credits on importing a PDF for editing. */
val pdfCreditButtonText: Int
    get() = R.string.import_and_edit
