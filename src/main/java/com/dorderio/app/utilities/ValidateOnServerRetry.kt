/*
 * Delegates unchanged to validateSetupIntentOnServer, returning its result for the given product.
 */
package com.dorderio.app.utilities

import com.stripe.android.model.SetupIntent

private suspend inline fun SubscriptionIab.validateOnServerRetry(setupIntent: SetupIntent, product: String) =
    validateSetupIntentOnServer(setupIntent, product)
