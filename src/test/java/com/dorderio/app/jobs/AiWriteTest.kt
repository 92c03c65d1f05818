package com.dorderio.app.jobs

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.Dorderio
import com.dorderio.app.AppConfig
import com.dorderio.app.Screen
import com.dorderio.app.activity.CreditPacksActivity
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.utilities.userPreferences
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ContainerActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.server.BackendServer

@RunWith(RobolectricTestRunner::class)
class AiWriteTest {
    /** The brand kit a test opened, closed after it so that it takes no later test's events. */
    private var opened: ActivityController<ContainerActivity>? = null

    @After fun tearDown() {
        opened?.pause()?.stop()?.destroy()
        TestBackend.stop()
    }

    /** The device is online. */
    private fun online() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
    }

    /**
     * A subscriber who bought a credit pack (10 credits) opens the brand kit's Texts page as the brand kit opens it, taps
     * its AI write entry's Try now and asks for a text, inside the window: the text comes back, and Add to My assets puts
     * it in the brand kit's Texts.
     */
    @Test
    fun aiWriteWithCreditsWritesTheTextFromTheBrandKitsTexts() {
        val brandKit = aiWriteFromTheBrandKitsTexts(creditPack = true)
        val app = RuntimeEnvironment.getApplication()
        brandKit.findViewById<EditText>(R.id.etUserInput).setText("A slogan for a bakery")
        brandKit.tapInReach(R.id.bSubmit)
        settle()

        // The stand-in wrote the text of the request's words and spent one credit; the screen offers to add it to the
        // brand kit's assets.
        assertEquals("A Slogan For A Bakery", brandKit.findViewById<TextView>(R.id.tvAiResponse).text.toString())
        assertTrue(SignedInUser.call("GET", "business/users/me").contains("\"credit\":9"))
        val insert = brandKit.findViewById<TextView>(R.id.bInsert)
        assertTrue(brandKit.canReach(insert))
        assertEquals(app.getString(R.string.add_to_s, app.getString(R.string.my_assets)), insert.text.toString())

        // Add to My assets: the AI screen closes, and the brand kit's Texts list shows the text, stored on the server.
        val before = BackendServer.requests().size
        brandKit.tapInReach(R.id.bInsert)
        settle()
        assertTrue(brandKit.findViewById<View>(R.id.etUserInput) == null)
        val added = brandKit.findViewById<TextView>(R.id.tvContent)
        assertEquals("A Slogan For A Bakery", added.text.toString())
        assertTrue(brandKit.canReach(added))
        val post = BackendServer.requests().drop(before).single { it.startsWith("POST ") && it.endsWith("/library/texts") }
        assertTrue(SignedInUser.call("GET", post.substringAfter("POST ")).contains("A Slogan For A Bakery"))
    }

    /** A subscriber, with a credit pack bought or not, on the brand kit's Texts page, as the brand kit opens it, taps its AI write entry's Try now. */
    private fun aiWriteFromTheBrandKitsTexts(creditPack: Boolean): ContainerActivity {
        TestBackend.start()
        SignedInUser.signUp()
        online()
        TestPlayStore.buyYearlyPlan()
        if (creditPack) TestPlayStore.buyCreditPack()
        startAppServices()
        runBlocking { Dorderio.sharedConfigRepository.fetchConfig(false) }
        val page = Screen.BRAND_KIT_TEXTS.toIntent().setClass(RuntimeEnvironment.getApplication(), ContainerActivity::class.java)
            .putExtra("item", Bundle().apply { putInt("argBrandKitContext", BrandKitContext.USER_ASSETS.ordinal) })
        val brandKit = Robolectric.buildActivity(ContainerActivity::class.java, page).setup().also { opened = it }.get()
        settle()
        brandKit.tapInReach(R.id.bTryNow)
        settle(5)
        return brandKit
    }

    /** A subscriber without credits who asks for a text is told that credits are lacking, not the plan. */
    @Test
    fun aSubscriberWithoutCreditsIsToldSo() {
        val brandKit = aiWriteFromTheBrandKitsTexts(creditPack = false)
        brandKit.findViewById<EditText>(R.id.etUserInput).setText("A slogan for a bakery")
        brandKit.tapInReach(R.id.bSubmit)
        settle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(brandKit.getString(R.string.you_dont_have_enough_credits), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    @Test
    fun aiWriteRefusedForLackOfCreditsLeadsToCreditPacks() {
        TestBackend.start()
        SignedInUser.signUp()
        online()
        val app = RuntimeEnvironment.getApplication()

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
