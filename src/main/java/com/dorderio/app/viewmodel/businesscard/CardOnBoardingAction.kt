package com.dorderio.app.viewmodel.businesscard

/**
 * Actions that can be performed during card onboarding
 */
sealed interface CardOnBoardingAction {
    data object Next : CardOnBoardingAction
    data object Previous : CardOnBoardingAction
    /**
     * refresh is passed along with finishing so the handler can decide whether to reload.
     */
    data class Finish(val refresh: Boolean) : CardOnBoardingAction
}
