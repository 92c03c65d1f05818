/*
 * An immutable label and URL pair, with equality by value from the data class.
 */
package com.dorderio.app.model

import com.google.android.gms.common.annotation.KeepName

data class LinkInfo(@KeepName val label: String, @KeepName val url: String)
