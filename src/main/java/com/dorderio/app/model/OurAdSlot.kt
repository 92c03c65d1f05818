/*
 * Pairs an ad with its list position and holds its measured and placed sizes for SizeHolder users.
 * originalSize and displaySize are plain aliases of those two fields.
 */
package com.dorderio.app.model

class OurAdSlot(
    val adPos: Int,
    val ourAd: OurAd
) : SizeHolder {
    @Transient
    var placedSize: Size? = null

    @Transient
    var measuredSize: Size? = null

    /**
     * originalSize reads and writes measuredSize.
     */
    override var originalSize: Size?
        get() = measuredSize
        set(value) {
            measuredSize = value
        }

    /**
     * displaySize reads and writes placedSize.
     */
    override var displaySize: Size?
        get() = placedSize
        set(value) {
            placedSize = value
        }
}
