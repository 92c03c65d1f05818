/*
 * Container activity whose floating action button posts a "cmdFabPressed" bus event when tapped.
 * onCreate wires the button's click and long-press behaviour and then shows it.
 */
package com.dorderio.app.activity

import android.os.Bundle
import android.view.View
import com.dorderio.app.model.BusEvent
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.util.setLongClickToastRes
import com.google.android.material.floatingactionbutton.FloatingActionButton

class FabContainerActivity : ContainerActivity() {
    /**
     * onCreate looks up bAddMain right after super.onCreate, so this layout must contain that
     * button.
     */
    override val layoutId get() = R.layout.activity_fab_container

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val fab = findViewById<FloatingActionButton>(R.id.bAddMain)
        fab.setLongClickToastRes(R.string.add_file)
        fab.setOnClickListener {
            onFabPressed(it)
        }
        fab.show()
    }

    fun onFabPressed(view: View) {
        // The event carries this activity's hash code along with the command name.
        BusEvent("cmdFabPressed", hashCode()).post()
    }
}
