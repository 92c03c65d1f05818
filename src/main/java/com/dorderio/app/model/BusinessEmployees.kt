package com.dorderio.app.model

import com.dorderio.core.fragment.TitledIconInfo
import com.dorderio.core.util.toApiValue

/**
 * Company size ranges offered in the business setup, smallest first; the layouts list one option
 * for each in this order. The name is "N" and the range ("N2_10"), so "2_10" as stored maps back
 * to the constant. [max] is [Int.MAX_VALUE] for the open top range.
 */
enum class BusinessEmployees(val min: Int, val max: Int) : TitledIconInfo {
    N1(1, 1),
    N2_10(2, 10),
    N11_50(11, 50),
    N51_100(51, 100),
    N101_500(101, 500),
    N501_PLUS(501, Int.MAX_VALUE);

    /** The size as the server stores it, e.g. "11_50". */
    val key: String get() = toApiValue().substring(1)

    /** The smallest number of employees of the range. */
    val count: Int get() = min

    override val iconRes: Int? get() = null
    override val icon: android.graphics.drawable.Drawable? get() = null
    override val titleRes: Int? get() = null
    override val title: String
        get() = when {
            min == max -> "$min"
            max < Int.MAX_VALUE -> "$min–$max"
            else -> "$min+"
        }
}
