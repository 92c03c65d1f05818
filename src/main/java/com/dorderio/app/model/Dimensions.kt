/*
 * Holds a size together with the unit string it is measured in.
 */
package com.dorderio.app.model

import com.google.android.gms.common.annotation.KeepName

data class Dimensions(
    @KeepName val size: Size,
    @KeepName val unit: String
)
