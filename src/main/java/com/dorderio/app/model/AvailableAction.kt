/*
 * Keeps a list of actions, each with a reward and a count of remaining uses, as JSON under one key
 * in the default preferences. load and save read and write the whole list, and every other method
 * starts with a fresh load. useByKey changes one entry, writes the full list back and then
 * announces a credit change. forKey and its wrappers only look up an entry and never save.
 */
package com.dorderio.app.model

import com.dorderio.core.base.edit2
import com.dorderio.core.base.getDefault
import com.dorderio.core.base.getGson
import com.dorderio.core.util.parseJson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken

/**
 * Final
 */
class AvailableAction(
    @SerializedName("key")              val key: String,
    @SerializedName("funding_amount")   val reward: Int,
    @SerializedName("uses")             val uses: Int,
    @SerializedName("uses_left")        var usesLeft: Int
) {
    /** The credits the action funds, as in [reward]. */
    val fundingAmount: Int get() = reward

    companion object {
        /**
         * A missing key reads as "[]", so a fresh install yields an empty list.
         */
        fun load(): List<AvailableAction> {
            val token = AvailableActionListToken()
            val json = getDefault().getString("prefsKeyAvailableActions", "[]")!!
            // Falls back to an empty list when the stored value cannot be parsed
            return json.parseJson(token) ?: "[]".parseJson(token)!!
        }

        fun save(value: List<AvailableAction>) {
            getDefault().edit2()
                .putString("prefsKeyAvailableActions", getGson().toJson(value, AvailableActionListSaveToken().type))
                .apply()
        }

        /**
         * Only the incentive's first key counts, and first() throws if the incentive has no keys.
         */
        fun useIncentive(incentive: Incentive) = useByKey(incentive.keys.first())

        fun useByKey(key: String) {
            load().run {
                firstOrNull { it.key == key }?.let { action ->
                    if (action.usesLeft > 0) {
                        // The count drops only while it is above zero, so this path never makes it
                        // negative. For example, 1 becomes 0 and is saved with an event, and a
                        // later call at 0 does nothing. An unknown key also does nothing.
                        action.usesLeft--
                        save(this)

                        Event("cmdNotifyCreditChanged").send()
                    }
                }
            }
        }

        /**
         * This only looks up the action and consumes no use.
         */
        fun useIncentiveForKey(incentive: Incentive) = forKey(incentive.keys.first())

        /** The action of [incentive], under the name the onboarding screens use. */
        fun forIncentive(incentive: Incentive) = useIncentiveForKey(incentive)

        /** Marks one use of [incentive]'s action as done, as [useIncentive]. */
        fun complete(incentive: Incentive) = useIncentive(incentive)

        /**
         * An unknown key yields an unsaved action with zero reward and zero uses, so callers never
         * get null.
         */
        fun forKey(key: String) = load().firstOrNull { it.key == key } ?: AvailableAction(key, 0, 0, 0)

        private class AvailableActionListToken : TypeToken<List<AvailableAction>>()
        /**
         * The save token is the nullable form of the list type that load uses.
         */
        private class AvailableActionListSaveToken : TypeToken<List<AvailableAction>?>()
    }
}
