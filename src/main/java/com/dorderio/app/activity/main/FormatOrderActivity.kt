package com.dorderio.app.activity.main

import android.os.Bundle
import com.dorderio.app.Screen
import com.dorderio.core.activity.ContainerActivity

/**
 * Hosts the format order screen. Callers start it for a result (request 6001); the screen sets
 * RESULT_OK on this activity when the formats change. Intent extras such as "argCreateFlow" and
 * "argTemplatesCollection" are handed to the screen as its arguments.
 */
class FormatOrderActivity : ContainerActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // After recreation the restored fragment is reused instead of adding a duplicate.
        if (savedInstanceState == null)
            showFragment(Screen.FORMAT_ORDER.create().apply { arguments = intent.extras })
    }
}
