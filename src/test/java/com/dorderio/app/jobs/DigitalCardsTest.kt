package com.dorderio.app.jobs

import android.view.View
import android.widget.TextView
import com.dorderio.app.DrawerItem
import com.dorderio.app.activity.businesscard.CardEditorActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.fragments.businesscard.main.DigitalCards
import com.dorderio.businesscards.R
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job: the "Digital card" tab shows the user's cards from the card service; a card's Edit opens the card editor with it. */
@RunWith(RobolectricTestRunner::class)
class DigitalCardsTest {
    @After fun tearDown() = TestBackend.stop()

    @Test
    fun theDigitalCardsTabShowsTheUsersCardAndEditOpensIt() {
        startAppServices()
        TestBackend.start()
        SignedInUser.signUp(email = "jobs-dc@example.com")
        // A card of the user's on the card service (test setup).
        SignedInUser.call("POST", "v2/cards", JSONObject("""{"layoutId":1,"items":[{"sortIndex":0,"type":"FIRST_NAME","title":"First name","payload":"Ana"}]}"""))

        // The main screen asked for the "Digital card" tab, as DrawerItem.intent() asks for one.
        val intent = DrawerItem.DIGITAL_CARDS.intent().setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        settle(60)

        // The card is listed and its row, laid out by the screen, shows the card's name.
        val cards = main.currentScreen() as DigitalCards
        assertEquals(listOf("Ana"), cards.items.map { it.displayName })
        val rv = cards.recyclerView
        val row = (0 until rv.childCount).map { rv.getChildAt(it) }.single { it.findViewById<View>(R.id.bEdit) != null }
        assertEquals("Ana", row.findViewById<TextView>(R.id.tvName).text.toString())

        // Edit opens the card editor with the card.
        row.findViewById<View>(R.id.bEdit).performClick()
        val next = shadowOf(main).nextStartedActivity
        assertEquals(CardEditorActivity::class.java.name, next.component?.className)
        assertEquals(cards.items[0], next.extras?.get("argCardDetails"))
    }
}
