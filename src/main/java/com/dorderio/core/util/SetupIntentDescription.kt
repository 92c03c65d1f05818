package com.dorderio.core.util

import com.stripe.android.model.SetupIntent

/** Identifies a Stripe setup intent in log messages, without its client secret. */
val SetupIntent.describeIntent: String
    get() = "SetupIntent $id (status $status)"
