/*
 * Wraps the state of one template action as an (Int) -> Unit callback. Invoking it passes every
 * captured value plus the received Int to onCreditChecked, called in the scope of actions.
 */
package com.dorderio.app.fragments.template

import android.view.View
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.SizeHolder
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class TemplateActionLambda(
    private val hasLoaded: Ref.BooleanRef,
    private val hasAction: Ref.BooleanRef,
    private val wasShown: Ref.BooleanRef,
    private val actions: TemplateActions,
    private val templateData: SizeHolder,
    private val view: View,
    private val position: Int,
    private val json: JSONObject,
    private val isBusiness: Boolean,
    private val layoutFormat: LayoutFormat?,
    private val handled: Ref.BooleanRef,
) : (Int) -> Unit {
    /**
     * The BooleanRef flags are shared mutable holders, so anything onCreditChecked writes to them
     * is seen by every other holder of the same refs.
     */
    override fun invoke(value: Int) = with (actions) {
        onCreditChecked(hasLoaded, hasAction, wasShown, actions, templateData, view, position, json, isBusiness, layoutFormat, handled, value)
    }
}
