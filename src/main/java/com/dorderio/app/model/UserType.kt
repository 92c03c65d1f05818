package com.dorderio.app.model

import android.graphics.drawable.Drawable
import com.dorderio.core.fragment.TitledIconInfo

/**
 * What the user makes designs for, as asked during onboarding ("general use"). The types offered
 * on the welcome screen carry an [onboardingType], in the order of those.
 */
enum class UserType(override val title: String, val onboardingType: OnboardingType?) : TitledIconInfo {
    PERSONAL("Personal", OnboardingType.PERSONAL),
    BUSINESS("Business", OnboardingType.BUSINESS),
    EMPLOYER("Employer", null),
    CLIENTS("Clients", OnboardingType.CLIENTS),
    NONPROFIT("Nonprofit", OnboardingType.NONPROFIT);

    /** How a user type is presented on the onboarding welcome screen. */
    enum class OnboardingType(val detail: String) {
        PERSONAL("For myself, family and friends"),
        BUSINESS("For my business or my work"),
        CLIENTS("For my clients"),
        NONPROFIT("For a nonprofit organization")
    }

    /** The stored value, e.g. "personal". */
    val key: String
        get() = name.lowercase()

    override val iconRes: Int?
        get() = null

    override val icon: Drawable?
        get() = null

    override val titleRes: Int?
        get() = null
}
