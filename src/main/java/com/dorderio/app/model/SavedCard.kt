/*
 * Gson-mapped saved card: brand, expiry month and year, last four digits and id; fields missing
 * from the JSON keep their defaults.
 */
package com.dorderio.app.model

import com.google.gson.annotations.SerializedName

class SavedCard {

    @SerializedName("brand")
    var brand: String? = null

    @SerializedName("exp_month")
    var expMonth: Int = 0

    @SerializedName("exp_year")
    var expYear: Int = 0

    @SerializedName("last4")
    var last4: String? = null

    @SerializedName("id")
    var id: String = ""
}
