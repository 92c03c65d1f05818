package com.dorderio.app.jobs

import android.content.ClipboardManager
import android.graphics.Rect
import android.view.View
import android.widget.TextView
import com.dorderio.app.DrawerItem
import com.dorderio.app.LandingActivity
import com.dorderio.app.activity.businesscard.CardEditorActivity
import com.dorderio.app.activity.businesscard.CardOnboardingActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.fragments.businesscard.main.DigitalCards
import com.dorderio.businesscards.R
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Job: the "Digital card" tab shows the user's cards from the card service (the first one greeted by the success dialog's message); a card's Share copies its link and its Edit opens the card editor with it; a user with no cards gets the add card row. */
@RunWith(RobolectricTestRunner::class)
class DigitalCardsTest {
    @After fun tearDown() = TestBackend.stop()

    @Test
    fun theDigitalCardsTabShowsTheUsersCardWhoseShareCopiesItsLinkAndEditOpensIt() {
        startAppServices()
        TestBackend.start()
        SignedInUser.signUp(email = "jobs-dc@example.com")
        // A card of the user's on the card service (test setup).
        SignedInUser.call("POST", "v2/cards", JSONObject("""{"layoutId":1,"slug":"ana-lopez","items":[{"sortIndex":0,"type":"FIRST_NAME","title":"First name","payload":"Ana"}]}"""))

        // The app started from the launcher lets the signed-in user pass on to the main screen, on the "Digital card" tab.
        val landing = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(landing).nextStartedActivity).setup().get()
        settle(60)

        // The first card greets the user with the success dialog, its message shown inside the dialog's window; back closes it.
        val dialog = ShadowDialog.getLatestDialog()
        val window = dialog.window!!.decorView
        val message = ArrayList<View>().also { window.findViewsWithText(it, main.getString(R.string.your_digital_card_is_ready), View.FIND_VIEWS_WITH_TEXT) }
        val at = IntArray(2).also { message.singleOrNull()?.getLocationInWindow(it) }
        assertTrue("dialog ${window.width}x${window.height}: $message", dialog.isShowing && message.size == 1 && message[0].isShown && message[0].width > 0 &&
            message[0].height > 0 && at[0] >= 0 && at[1] >= 0 && at[0] + message[0].width <= window.width && at[1] + message[0].height <= window.height)
        @Suppress("DEPRECATION") dialog.onBackPressed()
        assertFalse(dialog.isShowing)

        // The card is listed and its row, laid out by the screen, shows the card's name.
        val cards = main.currentScreen() as DigitalCards
        assertEquals(listOf("Ana"), cards.items.map { it.displayName })
        val rv = cards.recyclerView
        // Only the card: the add card row is there only while the user has no cards.
        val row = (0 until rv.childCount).map { rv.getChildAt(it) }.single()
        assertEquals("Ana", row.findViewById<TextView>(R.id.tvName).text.toString())

        // Share, inside the window, opens the share sheet, whose Copy link puts the card's link on the clipboard.
        tapShown(row.findViewById(R.id.bShare))
        settle()
        val sheet = ShadowDialog.getLatestDialog()
        val copy = ArrayList<View>().also { sheet.window!!.decorView.findViewsWithText(it, main.getString(R.string.copy_link), View.FIND_VIEWS_WITH_TEXT) }.single()
        assertTrue(sheet.isShowing)
        tapShown(copy)
        settle(3)
        assertEquals("https://cardlink.example/ana-lopez", main.getSystemService(ClipboardManager::class.java).primaryClip?.getItemAt(0)?.text.toString())
        @Suppress("DEPRECATION") sheet.onBackPressed()
        settle(3)

        // Edit, inside the window, opens the card editor with the card.
        tapShown(row.findViewById(R.id.bEdit))
        val next = shadowOf(main).nextStartedActivity
        assertEquals(CardEditorActivity::class.java.name, next.component?.className)
        assertEquals(cards.items[0], next.extras?.get("argCardDetails"))
    }

    /** Taps [view] where the user sees it: whole, inside its window and not cut off by the list around it. */
    private fun tapShown(view: View) {
        val shown = Rect()
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        assertTrue("${view.width}x${view.height} at ${at.toList()} in ${view.rootView.width}x${view.rootView.height}", view.isShown && view.width > 0 && view.height > 0 &&
            view.getGlobalVisibleRect(shown) && shown.width() == view.width && shown.height() == view.height &&
            at[0] >= 0 && at[1] >= 0 && at[0] + view.width <= view.rootView.width && at[1] + view.height <= view.rootView.height)
        view.performClick()
    }

    @Test
    fun aNewUserSeesTheAddCardRowWhichStartsCardCreation() {
        startAppServices()
        TestBackend.start()
        SignedInUser.signUp(email = "jobs-dc-new@example.com")

        val intent = DrawerItem.DIGITAL_CARDS.intent().setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        settle(60)

        // With no cards the list holds one row, the add card row, and tapping it starts card creation.
        val cards = main.currentScreen() as DigitalCards
        assertEquals(0, cards.items.size)
        val rv = cards.recyclerView
        assertTrue(rv.height > 0)
        val row = (0 until rv.childCount).map { rv.getChildAt(it) }.single()
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.create_digital_card), row.findViewById<View>(R.id.cardView).contentDescription)
        row.performClick()
        assertEquals(CardOnboardingActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }
}
