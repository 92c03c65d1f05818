package com.dorderio.app.jobs

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.view.MotionEvent
import android.widget.SeekBar
import android.widget.TextView
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.ColorPickerActivity
import com.dorderio.businesscards.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CropResizeColorTest {
    @Test
    fun customColorPickerReturnsTheTypedHexColour() {
        // Opened the way the editor's showColorPicker opens it, starting on blue.
        val intent = Intent(RuntimeEnvironment.getApplication(), ColorPickerActivity::class.java)
            .putExtra("item", Color.BLUE)
            .putExtra("argShowBrandKitAndAddToRecent", true)
        val activity = Robolectric.buildActivity(ColorPickerActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        // The user switches to the "Custom" tab, types a hex colour and taps pick.
        activity.selectPage(Screen.CUSTOM_COLOR_PICKER, false)
        shadowOf(Looper.getMainLooper()).idle()
        // The colour square, the hue slider and the hex field are on screen or scroll into it.
        assertTrue(listOf(R.id.satValPicker, R.id.huePicker, R.id.etHex).all { activity.canReach(activity.findViewById(it)) })
        // The hex field takes the keyboard's typing.
        assertTrue(activity.findViewById<TextView>(R.id.etHex).onCheckIsTextEditor())
        activity.findViewById<TextView>(R.id.etHex).text = "FF8800"
        shadowOf(Looper.getMainLooper()).idle()
        activity.clickText(activity.getString(R.string.done))

        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(Color.rgb(0xFF, 0x88, 0x00), shadowOf(activity).resultIntent.getIntExtra("item", -1))
    }

    @Test
    fun customColorPickerOpenedOnRedReturnsTheNewHue() {
        // Opened the way the editor's showColorPicker opens it, this time on red (hue 0).
        val intent = Intent(RuntimeEnvironment.getApplication(), ColorPickerActivity::class.java)
            .putExtra("item", Color.RED)
            .putExtra("argShowBrandKitAndAddToRecent", true)
        val activity = Robolectric.buildActivity(ColorPickerActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        activity.selectPage(Screen.CUSTOM_COLOR_PICKER, false)
        shadowOf(Looper.getMainLooper()).idle()

        // The user touches the hue slider a third of the way along, towards green (one move of
        // its thumb), and taps Done.
        val hue = activity.findViewById<SeekBar>(R.id.huePicker)
        assertTrue(activity.canReach(hue))
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            hue.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, action, hue.width / 3f, hue.height / 2f, 0))
        shadowOf(Looper.getMainLooper()).idle()
        val moved = hue.progress
        assertTrue("hue after the touch: $moved", moved in 60..180)
        assertEquals("H: $moved °", activity.findViewById<TextView>(R.id.tvHue).text.toString())
        activity.clickText(activity.getString(R.string.done))

        // The colour picked is red moved to the new hue, not the red it opened on.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(Color.HSVToColor(floatArrayOf(moved.toFloat(), 1f, 1f)), shadowOf(activity).resultIntent.getIntExtra("item", -1))
    }
}
