package com.dorderio.app.model

import com.dorderio.app.DialogScreen
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ToolbarActivity

/**
 * Rewards the user earns with premium templates or credits: validating the e-mail address and
 * setting up the account (started, done, finished). Each one is an available action of the
 * account ([keys]); what it grants and how often it may still be earned come from there.
 */
sealed class Incentive(
    /** Keys of the account's available actions that grant this incentive; the first one counts. */
    val keys: List<String>,
    /** Label of the button that starts the incentive. */
    val textRes: Int,
    /** Icon of the button that starts the incentive. */
    val icon: Int
) {
    object VALIDATE : Incentive(listOf("validate_email"), R.string.validate_your_email, R.drawable.ic_outline_mail_outline_24px) {
        override fun start(activity: ToolbarActivity) {
            activity.showDialogScreen(DialogScreen.SETUP_EMAIL_VALIDATION)
        }

        /** Tells the screen [callerId] that started the validation that the address is validated. */
        fun onValidated(activity: ToolbarActivity, callerId: Int) {
            BusEvent("cmdEmailValidated", callerId).postDelayed()
        }
    }

    object SETUP_START : Incentive(listOf("setup_start"), R.string.finish_setting_up_your_account, R.drawable.crown_circle)

    object SETUP : Incentive(listOf("setup"), R.string.finish_setting_up_your_account, R.drawable.crown_circle)

    object SETUP_FINISH : Incentive(listOf("setup_finish"), R.string.finish_setting_up_your_account, R.drawable.crown_circle)

    /** The constant's name, e.g. "VALIDATE". */
    val name: String
        get() = javaClass.simpleName

    private val action: AvailableAction
        get() = AvailableAction.useIncentiveForKey(this)

    /** What the incentive grants, in premium templates or credits. */
    val reward: Int
        get() = action.reward

    val amount: Int
        get() = reward

    val credits: Int
        get() = reward

    /** The incentive can still be earned. */
    val isAvailable: Boolean
        get() = action.let { it.usesLeft > 0 && it.reward > 0 }

    /** Opens the flow that earns the incentive: the account setup unless overridden. */
    open fun start(activity: ToolbarActivity) {
        activity.showDialogScreen(DialogScreen.SETUP_WELCOME)
    }

    fun launch(activity: ToolbarActivity) = start(activity)

    fun show(activity: ToolbarActivity) = start(activity)

    override fun toString(): String = name

    companion object {
        /** All incentives, in the order they are offered. */
        val values: List<Incentive>
            get() = listOf(VALIDATE, SETUP_START, SETUP, SETUP_FINISH)

        /** The incentive with the constant name [name]; throws for unknown names. */
        fun valueOf(name: String): Incentive =
            values.firstOrNull { it.name == name } ?: throw IllegalArgumentException("No incentive $name")

        /** The first incentive the user can still earn, or null when there is none. */
        fun current(): Incentive? = values.firstOrNull { it.isAvailable }
    }
}
