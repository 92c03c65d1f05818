package com.dorderio.app.utilities

import com.dorderio.app.model.BusEvent

/**
 * An export came out limited by the plan (with a watermark when [watermarked]): the screens showing
 * the share and export options are told, so they can offer the upgrade next to them.
 */
fun updateShareUi(watermarked: Boolean) = BusEvent("cmdUpdateShareUi", flag = watermarked).send()
