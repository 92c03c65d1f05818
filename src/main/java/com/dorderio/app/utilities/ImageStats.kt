package com.dorderio.app.utilities

import com.dorderio.app.Dorderio

/**
 * How many stock images the image search offers, in millions, as the remote config counts them
 * ("shutterstock" → "millions"); at least one.
 */
object ImageStats {
    fun shutterstockMillions(): Int = (Dorderio.pushData?.optJSONObject("shutterstock")?.optInt("millions", 1) ?: 1).coerceAtLeast(1)
}

fun shutterstockMillions(): Int = ImageStats.shutterstockMillions()

fun shutterstockImageMillions(): Int = ImageStats.shutterstockMillions()

/**
 * Millions of stock images offered; business plans also count the partner collections.
 */
fun stockImageMillions(business: Boolean = false): Int =
    ImageStats.shutterstockMillions() + if (business) ownImageMillions() else 0

/**
 * Millions of images of the app's own library ("shutterstock" → "own_millions").
 */
fun ownImageMillions(): Int = Dorderio.pushData?.optJSONObject("shutterstock")?.optInt("own_millions", 0) ?: 0

fun stockImageCount(): Int = stockImageMillions()
