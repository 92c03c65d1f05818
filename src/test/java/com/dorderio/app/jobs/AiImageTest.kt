package com.dorderio.app.jobs

import android.content.ContentProvider
import android.provider.Settings
import android.view.View
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.json.JSONObject
import stubs.server.BackendServer
import com.dorderio.app.activity.CreditPacksActivity
import com.android.billingclient.api.ProxyBillingActivity
import com.dorderio.app.activity.PhotoPickerActivity
import com.dorderio.app.activity.main.ColorPickerActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.fragments.library.BrandKitLogos
import org.robolectric.android.controller.ActivityController
import com.dorderio.app.Dorderio
import com.dorderio.businesscards.R
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf

// Android starts the manifest's content providers with the app; the compose resources one gives the shared
// AI screens their context.
// Animations are off, as on a test device: the generation screen's endless progress animation would otherwise
// keep the paused main looper busy for ever.
fun startAiScreenProviders() {
    Settings.Global.putFloat(RuntimeEnvironment.getApplication().contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
    @Suppress("UNCHECKED_CAST")
    Robolectric.setupContentProvider(Class.forName("org.jetbrains.compose.resources.AndroidContextProvider") as Class<ContentProvider>)
}

/**
 * The AI screen's semantics nodes (of its Compose view), each with where it lies in the window, once the screen has
 * placed them as its next frame does (as Compose's test rule waits for).
 */
fun PhotoPickerActivity.aiNodes(): List<SemanticsNode> = (findViewById<ComposeView>(R.id.composeView).getChildAt(0) as ViewRootForTest)
    .apply { measureAndLayoutForTest() }.semanticsOwner.getAllSemanticsNodes(true)

fun PhotoPickerActivity.inWindow(node: SemanticsNode): Boolean = node.boundsInWindow.let {
    it.width > 0 && it.height > 0 && it.left >= 0 && it.top >= 0 && it.right <= window.decorView.width && it.bottom <= window.decorView.height
}

/** The AI screen's [index]th node that [matches], the form scrolled as the user scrolls it (down or back up) until the node lies inside the window. */
fun PhotoPickerActivity.shown(index: Int = 0, matches: (SemanticsNode) -> Boolean): SemanticsNode {
    val node = aiNodes().filter(matches)[index]
    val below = node.positionInWindow.y + node.size.height - window.decorView.height
    val above = IntArray(2).also { findViewById<View>(R.id.composeView).getLocationInWindow(it) }[1] - node.positionInWindow.y
    val by = if (below > 0) below + 8f else if (above > 0) -above - 8f else 0f
    if (by != 0f) aiNodes().firstOrNull { it.config.contains(SemanticsActions.ScrollBy) }?.config?.get(SemanticsActions.ScrollBy)?.action?.invoke(0f, by)
    settle(2)
    return aiNodes().filter(matches)[index].also { assertTrue("node at ${it.boundsInWindow}", inWindow(it)) }
}

/** Types [text] into text field [index] (industry, company name, description), tapped inside the window, as the keyboard does. */
fun PhotoPickerActivity.type(index: Int, text: String) {
    val field = shown(index) { it.config.contains(SemanticsActions.SetText) }
    field.config.getOrNull(SemanticsActions.RequestFocus)?.action?.invoke()
    field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
    settle(2)
}

/** The AI screen's node reading [text] that can be tapped (Generate logo by default), inside the window. */
fun PhotoPickerActivity.generateButton(text: String = "Generate logo"): SemanticsNode = shown { node ->
    node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true && node.config.contains(SemanticsActions.OnClick)
}

/** Use, once the generation view shows the picture made, tapped inside the window (the view scrolled as the user scrolls it). */
fun PhotoPickerActivity.tapUse() {
    fun isUse(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == "Use" } == true && node.config.contains(SemanticsActions.OnClick)
    for (i in 0 until 40) { if (aiNodes().any(::isUse)) break; settle(5) }
    aiNodes().last { it.config.contains(SemanticsActions.ScrollBy) }.config[SemanticsActions.ScrollBy].action!!.invoke(0f, 200f)
    settle(2)
    aiNodes().first(::isUse).also { assertTrue("Use at ${it.boundsInWindow}", inWindow(it)) }.config[SemanticsActions.OnClick].action!!.invoke()
}

@RunWith(RobolectricTestRunner::class)
class AiImageTest {
    @After fun tearDown() = TestBackend.stop()

    @Before fun startProviders() = startAiScreenProviders()

    /**
     * A subscriber with a credit pack (10 credits) starts the app from the launcher, picks the brand kit in the drawer,
     * its Logos tab, and taps the Logos page's AI logo entry (Try now), all inside the window: the picker it starts, in
     * its AI mode.
     */
    private fun openAiLogoPicker(opened: MutableList<ActivityController<MainActivity>>? = null, logIn: Boolean = false): PhotoPickerActivity {
        TestBackend.start()
        // The server's config switches credits on, fetched as the app's start fetches it.
        BackendServer.creditsEnabled(true)
        if (logIn) { startAppServices(); TestBackend.account("jobs-d@example.com", "secret-pass-1", "Dana"); logInFromTheLandingScreen("jobs-d@example.com", "secret-pass-1") }
        else SignedInUser.signUp()
        TestPlayStore.buyYearlyPlan()
        TestPlayStore.buyCreditPack()
        startAppServices()
        runBlocking { Dorderio.sharedConfigRepository.fetchConfig(false) }
        val (main, logos) = brandKitLogosFromTheLauncher(opened)
        val tryNow = logos.requireView().findViewById<View>(R.id.bTryNow)
        assertTrue("AI logo entry out of reach", main.canReach(tryNow))
        tryNow.performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(PhotoPickerActivity::class.java.name, intent?.component?.className)
        return Robolectric.buildActivity(PhotoPickerActivity::class.java, intent).setup().get().also { settle(5) }
    }

    /** Meanwhile the user spends the account's credits elsewhere (on another device, through the server's AI text route): the server holds none. */
    private fun creditsSpentElsewhere() {
        while (true) {
            val me = JSONObject(SignedInUser.call("GET", "business/users/me"))
            if (me.getInt("credit") == 0) return
            SignedInUser.call("POST", "brand/companies/${me.getLong("company_id")}/ai", JSONObject().put("type", "text").put("prompt", "A slogan"))
        }
    }

    @Test
    fun aiLogoPickerShowsTheAiScreenUntilBack() {
        val activity = openAiLogoPicker()

        // The AI screen is shown in the picker's compose view; for the AI entry nothing is generated by itself
        // (no credits are spent), so no other screen opens.
        val composeView = activity.findViewById<ComposeView>(R.id.composeView)
        assertEquals(View.VISIBLE, composeView.visibility)
        assertNull(shadowOf(activity).nextStartedActivity)

        // Back closes the AI screen.
        @Suppress("DEPRECATION") activity.onBackPressed()
        settle(2)
        assertEquals(View.GONE, composeView.visibility)
    }

    /**
     * Job 27: the AI screen refuses a blank description; the company and description the user types go to the AI
     * service with a tap on Generate logo, whose no-credit answer (the credits spent elsewhere) opens the credit packs.
     */
    @Test
    fun aiLogoRequestWithoutCreditsLeadsToCreditPacks() {
        val activity = openAiLogoPicker()
        assertNull(BackendServer.requests().firstOrNull { it.contains("/ai") || it.contains("ai-generator") })
        creditsSpentElsewhere()
        val before = BackendServer.requests().size
        // The description reads the entry's prompt; a blank one is refused.
        assertEquals("asset logos", activity.aiNodes().filter { it.config.contains(SemanticsActions.SetText) }[2].config[SemanticsProperties.EditableText].text)
        activity.type(1, "Swift Fox Couriers")
        activity.type(2, "")
        assertTrue("a blank description is taken", activity.generateButton().config.contains(SemanticsProperties.Disabled))

        activity.type(2, "Minimal fox head, orange, for Swift Fox Couriers")
        val generate = activity.generateButton()
        assertFalse(generate.config.contains(SemanticsProperties.Disabled))
        assertNull(BackendServer.requests().drop(before).firstOrNull { it.contains("/ai") || it.contains("ai-generator") })
        generate.config[SemanticsActions.OnClick].action!!.invoke()
        settle()

        // The request carries what was typed; the stand-in answers that the account has no tokens.
        val request = BackendServer.requests().last { it.contains("/ai") && it.endsWith("/logo") }
        val body = JSONObject(BackendServer.requestBody(request)!!)
        assertEquals(body.toString(), "Minimal fox head, orange, for Swift Fox Couriers", body.getString("description"))
        assertEquals(body.toString(), "Swift Fox Couriers", body.getString("name"))
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(CreditPacksActivity::class.java.name, next?.component?.className)
        assertEquals("AI logo from ADD_AI", next!!.getStringExtra("argReason"))
    }

    /**
     * Refused for want of credits (spent elsewhere), the user buys the 5-credit pack in the store the refusal
     * leads to, closes the generation view and taps Generate logo again, which makes its own request: the stand-in spends a credit and
     * makes a logo, which the screen shows; the user takes it and it becomes a logo of the brand kit. (Graphics as on a
     * device: the screen's image loader decodes the picture with ImageDecoder, which the legacy graphics cannot run.)
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aiLogoMadeWithBoughtCreditsOnASecondGenerateBecomesTheBrandKitsLogo() {
        val activity = openAiLogoPicker()
        creditsSpentElsewhere()
        activity.type(1, "Swift Fox Couriers")
        activity.type(2, "Fox head with a parcel, flat orange")
        activity.generateButton().config[SemanticsActions.OnClick].action!!.invoke()
        settle()
        val packsIntent = shadowOf(activity).nextStartedActivity
        assertEquals(CreditPacksActivity::class.java.name, packsIntent?.component?.className)

        // The store sells the packs; this test's user completes the purchase of the small one (5 credits).
        TestPlayStore.install(completesPurchase = true) { sku -> if (sku.startsWith("credits.")) "Small pack" to 1_990_000L else null }
        val packs = Robolectric.buildActivity(CreditPacksActivity::class.java, packsIntent).setup().get()
        settle(30)
        packs.clickText("Small pack")
        packs.tapInReach(R.id.bBuyCredit)
        val app = RuntimeEnvironment.getApplication()
        val proxyIntent = generateSequence { shadowOf(app).nextStartedActivity }.first { it.component?.className == ProxyBillingActivity::class.java.name }
        TestPlayStore.completePurchase(Robolectric.buildActivity(ProxyBillingActivity::class.java, proxyIntent).setup().get())
        settle(30)
        SignedInUser.call("GET", "business/users/me").let { assertTrue(it, it.contains("\"credit\":5")) }
        packs.finish()
        settle()

        // Back on the AI screen: the generation view's close returns to the form, and Generate logo asks again.
        activity.aiNodes().last { it.config.contains(SemanticsActions.OnClick) && it.config.getOrNull(SemanticsProperties.Text) == null && activity.inWindow(it) && it.boundsInWindow.top < 150 }
            .config[SemanticsActions.OnClick].action!!.invoke()
        settle(5)
        activity.generateButton().config[SemanticsActions.OnClick].action!!.invoke()
        settle(30)
        val logoRequests = BackendServer.requests().filter { it.contains("/ai") && it.endsWith("/logo") }
        assertEquals(logoRequests.toString(), 2, logoRequests.size)
        assertEquals("Fox head with a parcel, flat orange", JSONObject(BackendServer.requestBody(logoRequests.last())!!).getString("description"))
        assertTrue(SignedInUser.call("GET", "business/users/me").contains("\"credit\":4"))

        // The screen shows the logo the stand-in made for it, with Use (its frames laid out as they come: the picture
        // loads as the screen's layout reaches it).
        fun isUse(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == "Use" } == true && node.config.contains(SemanticsActions.OnClick)
        for (i in 0 until 40) { if (activity.aiNodes().any(::isUse)) break; settle(5) }
        assertTrue(BackendServer.requests().toString(), BackendServer.requests().any { it.startsWith("GET ai/pictures/") })

        // Use takes it (the generation view, the last scrolling node over the form, scrolled as the user scrolls it): the
        // picker closes and the brand kit adds the logo, tagged as made by the AI logo maker.
        activity.aiNodes().last { it.config.contains(SemanticsActions.ScrollBy) }.config[SemanticsActions.ScrollBy].action!!.invoke(0f, 200f)
        settle(2)
        val use = activity.aiNodes().first(::isUse)
        assertTrue("Use at ${use.boundsInWindow}", activity.inWindow(use))
        use.config[SemanticsActions.OnClick].action!!.invoke()
        settle(30)
        assertTrue(activity.isFinishing)
        val logo = JSONObject(BackendServer.requestBody(BackendServer.requests().last { it.startsWith("POST ") && it.endsWith("/logos") })!!)
        assertTrue(logo.toString(), logo.getJSONObject("data").getString("source").contains("/ai/pictures/"))
        assertEquals("ai_logo_maker", logo.getJSONObject("tags").getJSONArray("labels").getString(0))
    }

    /**
     * With the lifecycle Android runs (the main screen paused and stopped under the picker, started and
     * resumed when it closes), a colour picked on the colour row shows there and goes with Generate logo, and the logo
     * taken with Use becomes a logo of the brand kit, listed on its Logos page. The user logged in from the
     * landing screen (no JWT kept), and the logo spends a credit.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aiLogoInAPickedColourTakenWithUseIsListedOnLogos() {
        val opened = mutableListOf<ActivityController<MainActivity>>()
        val activity = openAiLogoPicker(opened, logIn = true)
        val main = opened.single().pause().stop()
        activity.type(1, "Swift Fox Couriers")
        activity.type(2, "Minimal fox head")

        // The colour row opens the colour picker; #2E8B57 typed on its Custom page and picked comes back to the row.
        fun isColourRow(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Text)?.any { it.text.startsWith("Logo color") } == true && node.config.contains(SemanticsActions.OnClick)
        activity.shown(matches = ::isColourRow).config[SemanticsActions.OnClick].action!!.invoke()
        val pickerIntent = shadowOf(activity).nextStartedActivity
        assertEquals(ColorPickerActivity::class.java.name, pickerIntent?.component?.className)
        val picker = Robolectric.buildActivity(ColorPickerActivity::class.java, pickerIntent).setup().get()
        settle()
        val tabs = picker.tabLayout!!
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.single { it.text.toString() == picker.getString(R.string.custom) }.view.performClick()
        repeat(10) { settle(1); picker.pager.computeScroll() }
        picker.findViewById<android.widget.TextView>(R.id.etHex).text = "2E8B57"
        settle()
        picker.tapInReach(R.id.bPick)
        shadowOf(activity).receiveResult(pickerIntent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        settle(5)
        assertEquals("Logo color #2E8B57", activity.shown(matches = ::isColourRow).config[SemanticsProperties.Text].joinToString { it.text })

        // Generate logo sends the colour; Use on the logo made closes the picker, and the main screen starts again.
        activity.generateButton().config[SemanticsActions.OnClick].action!!.invoke()
        settle()
        val request = BackendServer.requests().last { it.contains("/ai") && it.endsWith("/logo") }
        assertEquals(BackendServer.requestBody(request), "#2e8b57", JSONObject(BackendServer.requestBody(request)!!).optString("color"))
        assertEquals(9, TestBackend.call("GET", "business/users/me").getInt("credit"))
        activity.tapUse()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        main.start().resume()
        settle(30)

        // The stand-in's library holds the logo, and the Logos page shows its cell.
        val logo = JSONObject(BackendServer.requestBody(BackendServer.requests().last { it.startsWith("POST ") && it.endsWith("/logos") })!!)
        assertTrue(logo.toString(), logo.getJSONObject("data").getString("source").contains("/ai/pictures/"))
        val logos = main.get().allFragments().filterIsInstance<BrandKitLogos>().single()
        val position = logos.getViewPosition(logos.items.indexOfFirst { it.type != "ADD" })
        logos.recyclerView.scrollToPosition(position)
        settle(2)
        val cell = logos.recyclerView.findViewHolderForAdapterPosition(position)?.itemView
        assertTrue("no logo cell in ${logos.items.map { it.type }}", cell != null && main.get().canReach(cell))
    }
}
