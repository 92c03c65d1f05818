package com.dorderio.app.jobs

import android.content.Intent
import android.net.Uri
import com.dorderio.app.AppConfig
import com.dorderio.app.LandingActivity
import com.dorderio.app.RedirectActivity
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.manuallySwitch
import java.util.concurrent.CountDownLatch
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.BackendServer

/** Job 38: a signed-in user opens a link to one of their designs; the design opens in the editor. */
@RunWith(RobolectricTestRunner::class)
class DesignLinkTest {
    /** The app's HTTP client before a test pointed it at the stand-in. */
    private var client: OkHttpClient? = null

    @After
    fun tearDown() {
        client?.let { FirestarterK.client = it }
        TestBackend.stop()
    }

    @Test
    fun aLinkToTheUsersDesignOpensItInTheEditor() {
        val (design, intent) = linkToANewDesign("jobs-design-link@example.com")
        val redirect = Robolectric.buildActivity(RedirectActivity::class.java, intent).setup().get()
        settle()
        assertOpensInEditor(redirect, design)
    }

    @Test
    fun aDesignStillLoadingWhenTheScreenTurnsOpensAfterIt() {
        val loading = CountDownLatch(1)
        val (design, intent) = linkToANewDesign("jobs-design-link-3@example.com", loading)
        // The screen turns while the design loads behind the progress dialog.
        val redirect = Robolectric.buildActivity(RedirectActivity::class.java, intent).setup().recreate().get()
        loading.countDown()
        settle()
        assertOpensInEditor(redirect, design)
    }

    /**
     * A new design of a new signed-in user, and the link to it as the app's deep-link intake hands it to the redirect;
     * the stand-in answers once [loading] is counted down.
     */
    private fun linkToANewDesign(email: String, loading: CountDownLatch = CountDownLatch(0)): Pair<JSONObject, Intent> {
        TestBackend.start()
        val session = SignedInUser.signUp(email = email)
        val size = JSONObject().put("width", 1080).put("height", 1080).put("unit", "px")
        val design = JSONObject(SignedInUser.call("POST", "brand/companies/${session.get("user_id")}/designs", JSONObject().put("custom_format", size)))

        // The app on its own servers, as installed (an environment override counts as a static host, sent no
        // credentials); the stand-in answers for them.
        manuallySwitch(null, false, "")
        val standIn = BackendServer.baseUrl().toHttpUrl()
        client = FirestarterK.client
        FirestarterK.client = client!!.newBuilder().addInterceptor { chain ->
            val url = chain.request().url
            if (url.host != AppConfig.businessApiUrl.toHttpUrl().host) chain.proceed(chain.request())
            else loading.await().let { chain.proceed(chain.request().newBuilder().url(url.newBuilder().scheme("http").host(standIn.host).port(standIn.port).build()).build()) }
        }.build()

        val link = Uri.parse("https://artisano.example/design/${design.getString("encoded_id")}")
        return design to Intent(Intent.ACTION_VIEW, link).setClass(RuntimeEnvironment.getApplication(), RedirectActivity::class.java)
    }

    private fun assertOpensInEditor(redirect: RedirectActivity, design: JSONObject) {
        val started = generateSequence { shadowOf(redirect).nextStartedActivity }.toList()
        val editor = started.firstOrNull { it.component?.className == DesignEditorActivity::class.java.name }
        assertEquals(started.map { it.component?.className }.toString(), design.getString("id"), editor?.getStringExtra("argProjectId"))
    }

    @Test
    fun aLinkOpenedFromLandingStartsOneRedirect() {
        TestBackend.start()
        SignedInUser.signUp(email = "jobs-design-link-2@example.com")
        // The launcher opened with a link: the signed-in user passes through to it, once (the session's start hands
        // on no second copy of the same link).
        val link = Uri.parse("https://artisano.example/design/d35ign")
        val app = RuntimeEnvironment.getApplication()
        val landing = Robolectric.buildActivity(LandingActivity::class.java, Intent(Intent.ACTION_VIEW, link).setClass(app, LandingActivity::class.java)).setup().get()
        settle()
        val redirects = generateSequence { shadowOf(landing).nextStartedActivity }.filter { it.component?.className == RedirectActivity::class.java.name }.toList()
        assertEquals(listOf(link), redirects.map { it.data })
    }
}
