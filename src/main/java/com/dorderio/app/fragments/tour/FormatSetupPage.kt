/*
 * Shows a tour page where the user switches layout formats on or off, drawing one circular
 * thumbnail for each configuration entry that matches a format in the repository. The entry list
 * read from the arguments decides which formats appear and how large each circle is. A local map
 * of string IDs to flags holds the user's choices; it is seeded from the entries or from saved
 * state. Bus events then either count the enabled entries or write the flags onto the matching
 * formats, and each reply is posted back on the main thread.
 */
package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.WeightedId
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.widget.Circles
import com.dorderio.businesscards.R
import com.dorderio.core.base.customAccentColor
import com.dorderio.core.base.getDrawableRes
import com.dorderio.core.base.isWideScreen
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.CircleTransformation
import com.dorderio.core.util.fromJsonList
import com.dorderio.core.util.inflate
import com.dorderio.core.util.launchIo
import com.dorderio.core.util.lazyView
import com.dorderio.core.util.loadImage
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.placeholderRes
import com.dorderio.core.util.tintDrawable
import com.dorderio.core.util.withMainContext
import java.util.ArrayList
import kotlin.math.sqrt

/**
 * Configuration is passed in via "item" as JSON List<WeightedId>.
 *
 * This page only holds the local changes to the enabled formats; they are applied to the formats when
 * cmdCommitFormatConfiguration is received, after which cmdCommittedFormatConfiguration is posted.
 *
 * Replies to cmdRequestEnabledFormatsCount with cmdProvideEnabledFormatsCount.
 */
class FormatSetupPage : ScreenFragment(), Circles {

    companion object {
        const val ENABLED_FORMATS_KEY = "enabled_formats"
        /**
         * Divides the square root of an entry's weight to give the value passed to fitCircle; wide
         * screens use the larger divisor, so circles come out smaller. For weight 2 that is 1.414
         * / 4.5 ≈ 0.31, or 1.414 / 6.0 ≈ 0.24 on a wide screen.
         */
        const val DIVISOR_DEFAULT = 4.5
        const val DIVISOR_WIDE = 6.0
    }

    override val screen: Screen = Screen.FORMAT_SETUP_PAGE

    private val container by lazyView<ViewGroup>(R.id.container)

    /**
     * Set in onCreate, before any view or bus handler reads it; it is empty when the "item"
     * argument is missing.
     */
    private lateinit var configuration: List<WeightedId>

    /** Map of format/format group ID -> enabled state. */
    private val enabledFormats = mutableMapOf<String, Boolean>()

    private val formatItems: MutableList<Circles.Circle> = mutableListOf()

    override val circles get() = formatItems

    override val layoutRes: Int get() = R.layout.fragment_format_setup_page

    /** Inspect the [configuration] and depict the thumbnails for all matching formats in the model. */
    private fun populateFormats(container: ViewGroup) {
        // When every weight is 1, each circle is sized as weight 2 instead, so all circles are
        // equal but larger than weight 1 would give.
        val scaled = configuration.all { it.weight == 1 }

        for (config in configuration) {
            // Takes the first repository format whose string ID equals the entry's id or one of
            // its altIds; entries with no match get no circle.
            val format = Dorderio.formatsRepository.formats().asSequence()
                .firstOrNull { it.getStringId() == config.id || (config.altIds?.contains(it.getStringId()) == true) } ?: continue

            val circle = container.fitCircle(sqrt(if (scaled) 2.0 else config.weight.toDouble()) / (if (container.context.isWideScreen) DIVISOR_WIDE else DIVISOR_DEFAULT))

            container.inflate(R.layout.item_format_circle).apply {
                circle.applyMargins(layoutParams as ViewGroup.MarginLayoutParams)

                circle.applySize(findViewById<View>(R.id.vSelector).layoutParams)

                findViewById<TextView>(R.id.tvName).run {
                    // Every space becomes a line break below, so the line count is spaces plus
                    // one: a two-word name gets two lines, and an empty name gets one.
                    val words = format.name.orEmpty().count { it == ' ' } + 1
                    maxLines = words

                    text = format.name.orEmpty().replace(' ', '\n')
                }

                findViewById<ImageView>(R.id.ivImage).run {
                    // The thumbnail comes from the format itself when it is a LayoutFormat,
                    // otherwise from its first child format; it may be null when there are none.
                    loadImage((format as? LayoutFormat ?: format.formats.firstOrNull())?.thumb)
                        .fit()
                        .centerCrop()
                        .apply {
                            val accentColor = container.context?.customAccentColor()
                            // With a custom accent colour the placeholder circle is tinted with
                            // it; otherwise the plain accent drawable is used.
                            if (accentColor != null)
                                placeholder(getDrawableRes(container.context, R.drawable.circle_accent).tintDrawable(accentColor)!!)
                            else
                                placeholderRes(R.drawable.circle_accent)
                        }
                        .transform(CircleTransformation("format_${format.id}"))
                        .into(this)
                }

                val overlayEnabled = findViewById<View>(R.id.vOverlay)
                val overlay = findViewById<View>(R.id.vOverlaySelected)
                // Enabled circles show the selection overlay at 0.5; disabled ones are dimmed by
                // the other overlay at 0.9.
                val selected = enabledFormats[format.getStringId()] == true
                overlayEnabled.alpha = if (selected) 0f else 0.9f
                overlay.alpha = if (selected) 0.5f else 0f
                setOnClickListener {
                    // Re-read on each click, because the value read when the view was built goes
                    // stale after the first toggle. Only the matched format's own ID is flipped,
                    // not the entry's other altIds.
                    val selected = enabledFormats[format.getStringId()] == true

                    enabledFormats[format.getStringId()] = !selected

                    overlayEnabled.animate().alpha(if (selected) 0.9f else 0f)
                    overlay.animate().alpha(if (selected) 0f else 0.5f)

                    Analytics.logEvent(if (selected) "Disabled format in setup" else "Enabled format in setup", mapOf("id" to format.getStringId()))
                }

                container.addView(this)
            }
        }
    }

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        // Clears views left from an earlier view creation, so circles are not added twice.
        container.removeAllViews()

        // Building waits for layout, because circle sizes depend on the container's measured size.
        container.onLaidOut(this) { populateFormats(this) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        configuration = arguments?.getString("item")?.fromJsonList<WeightedId>() ?: emptyList()

        val savedEnabledFormats = savedInstanceState?.getStringArrayList(ENABLED_FORMATS_KEY)
        if (savedEnabledFormats != null)
            // Saved state holds only enabled IDs. Restoring marks those true and leaves the rest
            // absent, which every reader treats as disabled.
            savedEnabledFormats.forEach { enabledFormats[it] = true }
        else
            configuration.forEach {
                val selected = it.enabled
                // The entry's flag is copied to its id and to every altId, so a match under any of
                // them starts with the same state.
                enabledFormats[it.id] = selected

                it.altIds?.forEach { enabledFormats[it] = selected }
            }
    }

    fun onEventMainThread(event: BusEvent) {
        when (event.command) {
            "cmdRequestEnabledFormatsCount" ->
                launchIo(scope = lifecycleScope) {
                    // Counts configuration entries rather than formats: an entry counts once when
                    // any format matching it is enabled.
                    var enabledFormats = 0
                    configuration.forEach { config ->
                        if (Dorderio.formatsRepository.formats().asSequence().firstOrNull {
                                (it.getStringId() == config.id || (config.altIds?.contains(it.getStringId()) == true)) && this@FormatSetupPage.enabledFormats[it.getStringId()] == true
                            } != null)
                            enabledFormats++
                    }

                    withMainContext {
                        BusEvent("cmdProvideEnabledFormatsCount", enabledFormats).postDelayed()
                    }
                }

            "cmdCommitFormatConfiguration" ->
                launchIo(scope = lifecycleScope) {
                    configuration.forEach { weightedFormats ->
                        val config = weightedFormats

                        // An entry is on when its id or any altId is on; the result is written
                        // only to the first matching format.
                        val enabled = enabledFormats[config.id] == true || config.altIds?.any { enabledFormats[it] == true } == true

                        Dorderio.formatsRepository.formats().asSequence().firstOrNull { it.getStringId() == config.id || (config.altIds?.contains(it.getStringId()) == true) }?.apply {
                            isSectionEnabled = enabled
                        }
                    }

                    // The reply is posted on the main thread after the repository work on the IO
                    // dispatcher has finished.
                    withMainContext {
                        BusEvent("cmdCommittedFormatConfiguration").postDelayed()
                    }
                }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Only enabled IDs are saved, which matches how onCreate restores them.
        outState.putStringArrayList(ENABLED_FORMATS_KEY, enabledFormats.filter { it.value }.mapTo(ArrayList()) { it.key })
    }

}
