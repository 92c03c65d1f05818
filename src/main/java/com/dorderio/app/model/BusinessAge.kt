package com.dorderio.app.model

/** How long the user's business has been running, as asked in the business setup. */
enum class BusinessAge {
    NOT_LAUNCHED,
    NEW,
    ESTABLISHED
}
