/*
 * Holds a user's subscription: its id, product, next renewal and whether it is a credit
 * subscription, with Gson reading two fields under snake_case keys.
 */
package com.dorderio.app.model

import com.google.android.gms.common.annotation.KeepName
import com.google.gson.annotations.SerializedName

data class UserSubscription(
    @KeepName val id: Int,
    @KeepName val product: String,
    @SerializedName("next_update")
    val nextUpdate: Renewal,
    @SerializedName("is_credit_subscription")
    val isCreditSubscription: Boolean
) {

    /**
     * Folds the same four fields that equals compares, multiplying by 31 at each step, so equal
     * subscriptions always hash alike.
     */
    override fun hashCode(): Int {
        var result = id
        result = 31 * result + product.hashCode()
        result = 31 * result + nextUpdate.hashCode()
        result = 31 * result + isCreditSubscription.hashCode()
        return result
    }

    /**
     * Compares fields in declaration order and returns false at the first difference.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UserSubscription) return false

        if (id != other.id) return false
        if (product != other.product) return false
        if (nextUpdate != other.nextUpdate) return false
        if (isCreditSubscription != other.isCreditSubscription) return false

        return true
    }

    override fun toString(): String {
        return "UserSubscription(id=$id, product=$product, nextUpdate=$nextUpdate, " +
                "isCreditSubscription=$isCreditSubscription)"
    }
}
