package com.dorderio.app.model.wallet

/**
   This entity contains a collection of details used to help the Pay with Google app to present
   a User with opt-in dialogs to link their accounts on relevant partner apps
    or/and on the relevant website(s).
 */
data class AppLinkData(
    /**
       AppLinkInfo object for the Android app to open when
       the User accepts the proposal to set up the account
     */
    val androidAppLinkInfo: AppLinkInfo,
    /**
       AppLinkInfo object for the iOS app to open when
       the User accepts the proposal to set up the account
     */
    val iosAppLinkInfo: AppLinkInfo,
    /**
       AppLinkInfo object for the web page to open when
       the User accepts the proposal to set up the account
     */
    val webAppLinkInfo: AppLinkInfo
)
