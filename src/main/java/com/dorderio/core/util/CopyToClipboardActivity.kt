package com.dorderio.core.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * Invisible helper screen that copies the url extra and finishes as soon as the copy callback
 * runs.
 */
class CopyToClipboardActivity : Activity() {

    companion object {

        const val URL_KEY = "url"
        const val SUCCESS_KEY = "success"
        const val ERROR_KEY = "error"

        /**
         * Message ids travel as extras; a missing one reads back as 0.
         */
        fun createIntent(context: Context, url: String, successMessageId: Int, errorMessageId: Int): Intent =
            context.intentFor<CopyToClipboardActivity>(
                URL_KEY to url,
                SUCCESS_KEY to successMessageId,
                ERROR_KEY to errorMessageId
            )

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing url extra throws here, so the intent should come from createIntent. The copy runs on the
        // application context: this screen finishes at once, and a message tied to it would never show.
        applicationContext.copyToClipboard(
            intent.getStringExtra(URL_KEY)!!,
            intent.getIntExtra(SUCCESS_KEY, 0),
            intent.getIntExtra(ERROR_KEY, 0)
        ) { finish() }


    }

}
