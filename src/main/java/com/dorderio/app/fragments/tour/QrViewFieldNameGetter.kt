package com.dorderio.app.fragments.tour

import com.dorderio.app.viewmodel.qrcode.QrViewField

object QrViewFieldNameGetter {
    /**
     * Throws if item is null.
     */
    fun get(item: QrViewField?) = item!!.name
}
