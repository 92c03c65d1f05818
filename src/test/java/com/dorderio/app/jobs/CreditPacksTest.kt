package com.dorderio.app.jobs

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.android.billingclient.api.ProxyBillingActivity
import com.dorderio.app.Dorderio
import com.dorderio.app.activity.AvailableCreditActivity
import com.dorderio.app.activity.CreditPacksActivity
import com.dorderio.app.activity.CreditRewardActivity
import com.dorderio.businesscards.R
import com.dorderio.core.util.intentOf
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.BackendServer

@RunWith(RobolectricTestRunner::class)
class CreditPacksTest {
    @After fun tearDown() = TestBackend.stop()

    private val packs = mapOf(
        "credits.1.1" to ("Small pack" to 1_990_000L),
        "credits.2.1" to ("Medium pack" to 2_990_000L),
        "credits.3.1" to ("Large pack" to 6_990_000L))

    @Test
    fun creditPacksListThePacksWithStorePrices() {
        // The server's config switches credit sales on, paid through Google Play, fetched as the app's start fetches it;
        // the store sells the three packs; the user has bought none.
        TestBackend.start()
        BackendServer.creditsEnabled(true)
        BackendServer.paymentCautious(false)
        runBlocking { Dorderio.configRepository().fetchConfig(false) }
        TestPlayStore.install(packs::get)

        // "Buy credit" on the drawer's available-credit screen starts the packs with the reason it was opened for.
        val app = RuntimeEnvironment.getApplication()
        val credit = Robolectric.buildActivity(AvailableCreditActivity::class.java).setup().get()
        credit.findViewById<View>(R.id.bBuyCredit).performClick()
        val activity = Robolectric.buildActivity(CreditPacksActivity::class.java, shadowOf(credit).nextStartedActivity).setup().get()
        // Billing connects and loads the packs' store details on its own threads.
        repeat(30) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() }

        // Each pack shows the credits it gives (the stand-in grants 5, 10 and 30) and its store price; the middle pack is preselected on the buy button.
        val packs = (1..3).map { activity.findViewById<TextView>(activity.resources.getIdentifier("tvProduct$it", "id", app.packageName)).text.toString() }
        val prices = (1..3).map { activity.findViewById<TextView>(activity.resources.getIdentifier("tvProduct${it}Price", "id", app.packageName)).text.toString() }
        assertEquals(listOf("5 credits", "10 credits", "30 credits"), packs)
        assertEquals(listOf("$1.99", "$2.99", "$6.99"), prices)
        assertEquals(app.getString(R.string.buy_for_s, "$2.99"), activity.findViewById<TextView>(R.id.bBuyCredit).text.toString())

        // Tapping the small pack puts its price on the buy button.
        activity.clickText("Small pack")
        assertEquals(app.getString(R.string.buy_for_s, "$1.99"), activity.findViewById<TextView>(R.id.bBuyCredit).text.toString())
    }

    @Test
    fun aBoughtPackAddsItsCreditsOnTheServerAndShowsTheReward() {
        // A free user without credit; the store sells the packs, and this test's user completes the purchase in the store.
        TestBackend.start()
        SignedInUser.signUp()
        TestPlayStore.install(completesPurchase = true, packs::get)
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(CreditPacksActivity::class.java,
            intentOf(app, CreditPacksActivity::class.java, "argReason" to "More credit")).setup().get()
        repeat(30) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() }

        // The user buys the preselected pack (10 credits); the purchase goes through the store's screen.
        activity.findViewById<View>(R.id.bBuyCredit).performClick()
        val proxyIntent = generateSequence { shadowOf(app).nextStartedActivity }.first { it.component?.className == ProxyBillingActivity::class.java.name }
        TestPlayStore.completePurchase(Robolectric.buildActivity(ProxyBillingActivity::class.java, proxyIntent).setup().get())

        // The server added the pack's credits, and the reward screen opens with them.
        var reward: android.content.Intent? = null
        for (i in 0 until 50) {
            Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle()
            reward = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == CreditRewardActivity::class.java.name }
            if (reward != null) break
        }
        val me = SignedInUser.call("GET", "business/users/me")
        assertTrue(me, me.contains("\"credit\":10"))
        assertEquals(10, reward?.getIntExtra("item", 0))
    }
}
