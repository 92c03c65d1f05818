package com.dorderio.app.jobs

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.widget.EditText
import com.dorderio.app.AppConfig
import com.dorderio.app.Screen
import com.dorderio.app.activity.CreditPacksActivity
import com.dorderio.app.utilities.userPreferences
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ContainerActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.server.BackendServer

@RunWith(RobolectricTestRunner::class)
class AiWriteTest {
    @After fun tearDown() = TestBackend.stop()

    @Test
    fun aiWriteRefusedForLackOfCreditsLeadsToCreditPacks() {
        TestBackend.start()
        SignedInUser.signUp()
        // The device is online.
        val app = RuntimeEnvironment.getApplication()
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })

        // The AI writing screen, as opened outside the editor; the user asks for a text.
        val intent = Screen.PULL_OUT_AI_TEXT.toIntent().setClass(app, ContainerActivity::class.java)
        val activity = Robolectric.buildActivity(ContainerActivity::class.java, intent).setup().get()
        settle(5)
        // The session's start read a balance of one credit, spent elsewhere since: the account on the server has none.
        userPreferences().edit().putInt(AppConfig.PREFS_KEY_CREDIT, 1).commit()
        activity.findViewById<EditText>(R.id.etUserInput).setText("A slogan for a bakery")
        val before = BackendServer.requests().size
        activity.findViewById<View>(R.id.bSubmit).performClick()
        settle()
        // One request for the tap.
        assertEquals(1, BackendServer.requests().drop(before).count { it.startsWith("POST ") && it.endsWith("/ai") })

        // The server refuses the request: the credit packs open for the AI text, and the request is back in the
        // input for another try.
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(CreditPacksActivity::class.java.name, next?.component?.className)
        assertTrue(next!!.getStringExtra("argReason")!!.startsWith("AI write"))
        assertEquals("A slogan for a bakery", activity.findViewById<EditText>(R.id.etUserInput).text.toString())
    }
}
