package com.dorderio.app.jobs

import androidx.work.Configuration
import androidx.work.WorkManager
import com.dorderio.app.Dorderio
import com.dorderio.app.DrawerItem
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.fragments.template.GeneratedTemplates
import com.dorderio.app.model.RestrictedTemplate
import com.dorderio.app.utilities.cookieAppName
import com.dorderio.businesscards.R
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The personalized templates screen lists the server's templates; a picked one becomes a design filled with the user's details. */
@RunWith(RobolectricTestRunner::class)
class GeneratedTemplatesTest {
    @Before
    fun setUp() {
        runCatching { WorkManager.initialize(RuntimeEnvironment.getApplication(), Configuration.Builder().build()) }
        TestBackend.start()
    }

    @After
    fun tearDown() {
        Dorderio.updateBadgeFromData(null)
        TestBackend.stop()
    }

    @Test
    fun aPickedTemplateBecomesAPersonalizedDesign() {
        SignedInUser.signUp(email = "u4-generated@example.com", firstName = "Dana")

        // The stand-in's remote config with the AI tools off for this app, kept the way the config repository keeps it:
        // the main screen's GENERATE item then shows the personalized templates instead of the AI screen.
        val config = TestBackend.call("GET", "api/config")
        config.getJSONObject("ai").put("disabled_android_apps", JSONArray().put(cookieAppName))
        Dorderio.updateBadgeFromData(config)

        val intent = DrawerItem.GENERATE.intent().setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        settle(30)

        // The screen lists the library's templates as the server answered them.
        val generated = main.supportFragmentManager.findFragmentById(R.id.container) as GeneratedTemplates
        assertEquals(Screen.GENERATED_TEMPLATES, generated.screen)
        val names = generated.items.filterIsInstance<RestrictedTemplate>().map { it.name }
        assertEquals(listOf("Classic Card", "Bold Card", "Grand Opening Flyer", "Event Flyer", "Sale Post", "Quote Post", "Concert Poster"), names)

        // Tapping the first one (the list lays out no rows here, so through its click handler) creates the design
        generated.onItemClick(generated.recyclerView, 0)
        settle(40)

        // The server made the design from that template with its placeholders replaced by the user's details,
        // and the editor opens on it.
        val designs = JSONArray(SignedInUser.call("GET", "brand/companies/0/designs"))
        assertEquals(1, designs.length())
        val design = designs.getJSONObject(0)
        assertEquals("Classic Card", design.getString("name"))
        val nameText = design.getJSONArray("pages").getJSONObject(0).getJSONArray("elements").getJSONObject(1)
        assertEquals("Dana", nameText.getString("text"))
        assertEquals(DesignEditorActivity::class.java.name, shadowOf(main).nextStartedActivity?.component?.className)
    }
}
