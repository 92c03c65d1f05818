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
     * Getter and setter deliberately cross over: originalSize reads measuredSize but writes
     * placedSize.
     */
    override var originalSize: Size?
        get() = measuredSize
        set(value) {
            placedSize = value
        }

    /**
     * displaySize reads placedSize but writes measuredSize, mirroring originalSize.
     */
    override var displaySize: Size?
        get() = placedSize
        set(value) {
            measuredSize = value
        }
}
