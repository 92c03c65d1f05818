package com.dorderio.app.model

import android.content.Context
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.hasAiImages
import com.dorderio.app.utilities.hasAiText
import com.dorderio.app.utilities.isFluerFlavor
import com.dorderio.app.utilities.openApp
import com.dorderio.businesscards.R

/**
 * The actions the "get started" row of the create screen offers. The business app shows [iconRes],
 * the others [tintRes]; [titleRes] is the action's title.
 */
enum class GetStartedAction(private val titleRes: Int, private val iconRes: Int, private val tintRes: Int) : Displayable {
    /** Opens the companion app. */
    APP(R.string.app_name, R.drawable.ic_launch_24dp, R.drawable.ic_launch_24dp) {
        override fun isSelectable() = !isFluerFlavor()

        override fun Context.applyTo() {
            openApp(App.FLUER, source = "get started")
        }
    },

    /** Generates an image with AI. */
    AI_IMAGE(R.string.ai_image_generation, R.drawable.ic_images_24dp, R.drawable.ic_magic_wand_24dp) {
        override fun isSelectable() = hasAiImages()

        override fun Context.applyTo() {
            BusEvent("cmdTryAiImage", "get started").send()
        }
    },

    /** Writes a text with AI. */
    AI_WRITE(R.string.ai_write, R.drawable.ic_edit_24dp, R.drawable.ic_magic_wand_24dp) {
        override fun isSelectable() = hasAiText()

        override fun Context.applyTo() {
            BusEvent("cmdTryAiWrite", "get started").send()
        }
    };

    override val id: String
        get() = name.lowercase()

    override fun getIconRes(): Int? = iconRes

    override fun getTintRes(): Int? = tintRes

    /** The title, which the row sets through setTitleText. */
    override fun getBadgeCount(): Int? = titleRes

    companion object {
        /** The actions shown before a workspace's content categories. */
        fun contentActions(): List<GetStartedAction> = listOf(AI_IMAGE, AI_WRITE)

        /** The actions of the business app. */
        fun businessActions(): List<GetStartedAction> = listOf(AI_IMAGE, AI_WRITE)

        /** The actions of the other apps: the companion app first, then the AI tools. */
        fun defaultActions(): List<GetStartedAction> = listOf(APP, AI_IMAGE, AI_WRITE)
    }
}
