package com.dorderio.app.viewmodel.businesscard

/**
 * How the card screens were reached: a new user's onboarding or a returning user's sign-in. The
 * name is what preferences store under "prefsKeyCardLoginFlow".
 */
enum class CardLoginFlow {
    ONBOARDING,
    LOGIN;
}
