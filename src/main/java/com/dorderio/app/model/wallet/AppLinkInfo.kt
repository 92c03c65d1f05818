package com.dorderio.app.model.wallet

/**
   This entity contains a collection of details that are used for the user
   opt-in dialogs for setting up accounts
 */
data class AppLinkInfo(
    /**
       Image object containing the details of the Partner
       logo that will be displayed in the opt-in dialogs
     */
    val appLogoImage: Image,
    /**
       LocalizedString object containing the title text that will be
       displayed in the opt-in dialog
     */
    val title: LocalizedString,
    /**
       LocalizedString object containing the description text that will
       be displayed in the opt-in dialog
     */
    val description: LocalizedString,
    /**
       AppTarget object for the partner app or website that will be opened when
       the User accepts the proposal to set up the account
     */
    val appTarget: AppTarget
)
