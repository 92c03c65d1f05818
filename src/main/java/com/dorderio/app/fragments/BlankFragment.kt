/*
 * A screen fragment that shows fragment_blank as the BLANK screen and does no work once its view
 * is created.
 */
package com.dorderio.app.fragments

import android.os.Bundle
import com.dorderio.app.Screen
import com.dorderio.businesscards.R
import com.dorderio.core.fragment.ScreenFragment

class BlankFragment : ScreenFragment() {
    override val screen  = Screen.BLANK
    override val layoutRes = R.layout.fragment_blank

    override fun onViewCreated2(savedInstanceState: Bundle?) {

    }
}
