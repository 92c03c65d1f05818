// Stand-in for Stripe Android's API client (stripe-android, not served here): the Stripe API is not reachable from this build, so a request answers with an error unless a test has registered the intent.
package com.stripe.android

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.annotation.VisibleForTesting
import com.stripe.android.model.SetupIntent
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

class Stripe(context: Context, private val publishableKey: String) {

    /** Answers on the main thread, as the real client does. */
    fun retrieveSetupIntent(clientSecret: String, callback: ApiResultCallback<SetupIntent>) {
        val intent = testSetupIntents[clientSecret]
        val handler = Handler(Looper.getMainLooper())
        when {
            intent != null -> handler.post { callback.onSuccess(intent) }
            !clientSecret.contains("_secret_") -> handler.post { callback.onError(IllegalArgumentException("Invalid client secret")) }
            else -> handler.post { callback.onError(IOException("The Stripe API is not reachable from this build")) }
        }
    }

    companion object {
        /** Filled only by a test: setup intents by client secret, as if the Stripe API held them. */
        @VisibleForTesting
        @JvmStatic
        val testSetupIntents: MutableMap<String, SetupIntent> = ConcurrentHashMap()
    }
}
