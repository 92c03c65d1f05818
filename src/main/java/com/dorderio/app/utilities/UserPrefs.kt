package com.dorderio.app.utilities

import android.content.SharedPreferences
import com.dorderio.app.AppConfig
import com.dorderio.core.base.prefs

/**
 * The preferences of the signed-in account: one file per user id, and one shared file while no
 * one is signed in. The account is looked up on every access, so a sign-in or sign-out switches
 * the file for later callers.
 */
fun userPreferences(): SharedPreferences = getPreferences()

val userPreferences: SharedPreferences get() = userPreferences()

fun userPrefs(): SharedPreferences = userPreferences()

val userPrefs: SharedPreferences get() = userPreferences()

fun usagePrefs(): SharedPreferences = userPreferences()

val usagePrefs: SharedPreferences get() = userPreferences()

val usagePreferences: SharedPreferences get() = userPreferences()

val prefs: SharedPreferences get() = userPreferences()

val sharedPreferences: SharedPreferences get() = userPreferences()

val sharedPrefs: SharedPreferences get() = userPreferences()

/**
 * A fresh editor on the account preferences; the caller applies it.
 */
fun userPrefsEditor(): SharedPreferences.Editor = userPreferences().edit()

/**
 * The stored id of the signed-in user, empty when no one is signed in.
 */
val loggedInUserId: String get() = prefs().getString(AppConfig.USER_ID, null).orEmpty()

/**
 * Keys cached data by account, so one user's cached lists are never shown to another.
 */
fun userCacheKey(): String = loggedInUserId.ifEmpty { "guest" }

val userCacheKey: String get() = userCacheKey()

/**
 * Identifies the account whose usage is being recorded; compared before and after a request to
 * notice a change of user while it was in flight.
 */
fun usageHash(): String = userCacheKey()
