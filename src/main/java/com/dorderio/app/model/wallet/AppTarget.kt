package com.dorderio.app.model.wallet

/**
   This entity contains a collection of details containing either the URI of a
   webpage or the package name of an app that should be opened for the User to
   create or access their account.
 */
data class AppTarget(
    /**
       The webpage URL or the applink URI that will handle either the signup or
       open/launch action for a user account depending on the use case
     */
    val targetUri: Uri,
    /**
       The package name of the native app that handles either the signup or
       open/launch action for a user account depending on the use case
     */
    val packageName: String
)
