package com.dorderio.app.model

/** How a client-facing business works, as asked in the business setup. */
enum class BusinessSetup {
    AGENCY,
    FREELANCER
}
