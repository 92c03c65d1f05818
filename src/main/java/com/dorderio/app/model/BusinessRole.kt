package com.dorderio.app.model

/** The user's role in the business; the role spinner lists these after its prompt, in this order. */
enum class BusinessRole {
    FOUNDER_CEO,
    MANAGER,
    MARKETING,
    SALES,
    DESIGNER,
    EMPLOYEE,
    OTHER
}
