package com.dorderio.app.fragments.create

import com.dorderio.app.model.Media

/**
 * Orders a fetched page so that media the picker does not show yet come before media it already
 * lists.
 */
class PickedMediaComparator(private val picker: InstagramPhotoPicker) : Comparator<Media> {
    override fun compare(o1: Media, o2: Media): Int =
        compareValues(picker.items.contains(o1), picker.items.contains(o2))
}
