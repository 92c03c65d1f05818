/*
 * Migrates preferences, cache files and stored credentials left by older installs into their
 * current keys and locations. portLegacyPreferences reads the stored version code and runs a long
 * series of steps, each gated by per-flavour version thresholds. It then stores 678 as the version
 * code and starts handleAsyncPerformanceMigrations with the earlier value for the file work.
 * Several steps only set flags in the global preferences, such as prefsKeyLegacyClearProjectsCache
 * or prefsKeyLegacyPortDisabledFormats. portLegacyPreferencesFor later acts on those flags for
 * each user's preferences and writes "…Ported…" or "…Cleared…" markers so that a step is skipped
 * once its marker is set.
 */
package com.dorderio.app.utilities

import android.content.SharedPreferences
import android.os.Environment
import android.util.Base64
import com.dorderio.app.AppConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.GoogleFont
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.Project
import com.dorderio.app.model.ProjectPage
import com.dorderio.businesscards.R
import com.dorderio.core.base.*
import com.dorderio.core.util.*
import com.onesignal.OneSignal
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * Public alias of isProjectsCacheKey, used as the filter in portLegacyPreferencesFor.
 */
fun isProjectsCacheKeyAlias(key: String) = isProjectsCacheKey(key)

/**
 * Public alias of runUtilsSetupIf, so callers can refresh the user only when the flag is true.
 */
fun maybeRunUtilsSetup(runSetup: Boolean) = runUtilsSetupIf(runSetup)

/**
 * Public alias of isSearchCacheKey, used when clearing the last marketplace search.
 */
fun isSearchCacheKeyAlias(key: String) = isSearchCacheKey(key)

/**
 * Public alias of the prefix check used to drop per-URL PDF import prevention keys.
 */
fun isPdfImportPreventionKey(key: String) = isPdfImportPreventionKeyCheck(key)

/**
 * Delegates to hasPrefix with the same argument order: the prefix first, then the name to test.
 */
private fun hasPrefixOf(prefix: String, name: String) = hasPrefix(prefix, name)

private fun hasPrefix(prefix: String, name: String) = name.startsWith(prefix)

/**
 * Runs the slower migrations on a launched coroutine, so the caller returns at once.
 * previousVersion is the version code read before portLegacyPreferences overwrote it; on a fresh
 * install it is 0, which passes every "< N" check below.
 */
fun Dorderio.handleAsyncPerformanceMigrations(previousVersion: Long, prefs: SharedPreferences) {
  Dorderio.launchAsync {
    // One editor collects the key removals from both blocks below and is committed once, after
    // both blocks have run.
    val editor = prefs.editor()

    // Format caches move from the preferences into JSON files
    prefs.all.filterKeys { it.startsWith("prefsKeyFormatsCacheFor_") }
      .map {
        try {
          File(filesDir, it.key + ".json").let { file ->
            file.createNewFile()
            // A value that is not a String throws ClassCastException here. The catch below handles
            // it, and the key is not removed.
            file.writeText(it.value as String)
          }
          // The removal is queued only after the file was written, so a failed write never loses
          // the cache.
          editor.remove(it.key)
          null
        } catch (e: Throwable) {
          // CancellationException is rethrown so that cancelling the coroutine still stops it.
          // This pattern repeats in every catch in this file.
          if (e is CancellationException) throw e

          logException(6, e)
          e
        }
      }

    // The old endpoints cache is merged into versionedEndpointsRepository under the current user's
    // cache key.
    if (prefs.contains("prefsKeyVersionedEndpointsCacheFor_")) {
      try {
        val json = prefs.getString("prefsKeyVersionedEndpointsCacheFor_")
        // The removal is queued before parsing, and the editor is committed whatever the outcome,
        // so unreadable JSON is dropped rather than retried.
        editor.remove("prefsKeyVersionedEndpointsCacheFor_")
        val repository = Dorderio.versionedEndpointsRepository
        val key = userCacheKey()
        json.fromJson<Map<String, String>>()?.let {
          repository.mergeEndpoints(key, it)
        }
      } catch (e: Throwable) {
        if (e is CancellationException) throw e

        logException(6, e)
      }
    }

    // commit writes synchronously. That is acceptable here because this code already runs inside
    // the launched coroutine.
    editor.commit()

    // The fontCache folder in filesDir is deleted on every call, whatever the previous version
    // was.
    File(getFilesDir(), "fontCache").run { if (exists()) deleteRecursively() }

    // Only installs older than the per-flavour threshold also lose the fontCache folder in the
    // cache directory.
    if (when {
        isDorderio() -> previousVersion < 560
        isPdfEditor() -> previousVersion < 5564
        isVideoApp() -> previousVersion < 102
        else -> isLogoApp() && previousVersion < 38
      }
    ) {
      File(cacheDirectory, "fontCache").run { if (exists()) deleteRecursively() }
    }

    // For the PDF editor before 5519, temporary content-URI folders are moved out of the external
    // documents directory into the cache directory.
    if (isPdfEditor() && previousVersion < 5519) {
      getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)?.let { appRoot ->
        val prefix = "temp_content_uri_folder" + File.pathSeparator

        // Entry names must start with "temp_content_uri_folder" followed by File.pathSeparator. A
        // null listing, for example when the directory is unreadable, skips the whole step.
        appRoot.list()?.asSequence()?.filter { hasPrefixOf(prefix, it) }?.forEach {
          val f = File(appRoot, it)
          // Only readable, non-empty directories are copied, with overwrite set to true. Empty
          // folders and plain files are just deleted.
          if (f.exists() && f.isDirectory && f.canRead() && f.list()?.isNotEmpty() == true) {
            try {
              f.copyRecursively(File(cacheDirectory, it), true)
            } catch (e: Throwable) {
              if (e is CancellationException) throw e

              logException(6, e)
            }
          }

          // The delete runs whether or not the copy ran or succeeded, so every matching entry is
          // removed from the documents directory.
          try {
            f.deleteRecursively()
          } catch (e: Throwable) {
            if (e is CancellationException) throw e

            logException(6, e)
          }
        }
      }
    }
  }
}

/**
 * Moves the Google Fonts list from the preferences into the repository on the IO dispatcher. It
 * returns early when the key is absent, so repeated calls are cheap.
 */
suspend fun migrateGoogleFontsFromSharedPrefs() {
  withContext(ioDispatcher()) {
    val legacyPrefs = preferences()

    if (!legacyPrefs.contains("prefsKeyGoogleFonts"))
      return@withContext

    legacyPrefs.run {
      try {
        val json = getString("prefsKeyGoogleFonts")
        // If parsing yields null, nothing changes and the key is kept. Any exception is logged and
        // also leaves the key, so the next call tries again.
        val fonts = json.fromJson<List<GoogleFont>>()

        if (fonts != null) {
          Fonts.run {
            // The fonts are added to the in-memory brand kit fonts before getSubsets runs, so the
            // subsets reflect the migrated list.
            brandKitFonts.addAll(fonts)
            getSubsets()
          }

          // The original JSON string is saved unchanged, and the preference key is removed only
          // after this save returns.
          Dorderio.repository.saveGoogleFonts(json)

          remove("prefsKeyGoogleFonts")
        }
      } catch (e: Throwable) {
        if (e is CancellationException) throw e

        logException(6, e)
      }
    }
  }
}

/**
 * Converts a "userPrefsKeyFormatEnabled<formatKey>" entry into
 * "userPrefsKeyFormatSectionEnabled<formatKey>". Keys without that prefix are left alone. When the
 * flag is true, every format key is converted except those with the excluded prefix and the ids
 * 22722 and 8517. Otherwise only the listed section names are converted.
 */
fun SharedPreferences.Editor.migrateFormatEnabledPref(key: String, value: Any?, wattpadMasterCompany: Boolean) {
  if (key.startsWith("userPrefsKeyFormatEnabled")) {
    // The suffix after the prefix becomes the format key. For example,
    // "userPrefsKeyFormatEnabledflyers" gives "flyers".
    val formatKey = key.substring("userPrefsKeyFormatEnabled".length)

    if (wattpadMasterCompany) {
      if (!formatKey.startsWith("wattpad_cover") && formatKey != "22722" && formatKey != "8517") {
        remove(key)
        // value != false maps null or any non-Boolean value to true, so only an explicit false
        // keeps a section disabled.
        putBoolean("userPrefsKeyFormatSectionEnabled" + formatKey, value != false)
      }
    } else when (formatKey) {
      "business_cards", "album_covers", "invitations", "social_posts", "flyers", "adverts", "social_headers",
      "greeting_cards", "stationery", "docs", "presentations", "book_album_covers", "resumes", "planners",
      "price_lists", "magazines" -> {
        // These formats are now enabled or disabled per section
        remove(key)
        // For example, ("userPrefsKeyFormatEnabledflyers", false) removes that key and puts
        // "userPrefsKeyFormatSectionEnabledflyers" = false.
        putBoolean("userPrefsKeyFormatSectionEnabled" + formatKey, value != false)
      }
    }
  }
}

/**
 * Runs the version-gated preference migrations on the global preferences. It copies values into
 * the user's preferences where needed and finally records 678 as the version code.
 */
fun Dorderio.portLegacyPreferences() {
  preferences().apply {
    val userPrefs = userPreferences()

    // If the value is stored as an int, getLong throws ClassCastException. The fallback then reads
    // it as an int, defaulting to 0, and widens it to a Long.
    val prefVersionCode = try {
      getLong(R.string.key_version_code)
    } catch (e: ClassCastException) {
      // Older versions stored the version code as an int
      log(5, e)
      getInt(stringById(R.string.key_version_code), 0).toLong()
    }

    // A version code of 0 means no version was stored, so none of the migrations in this block
    // run.
    if (prefVersionCode > 0) {
      // Login state is captured once, before any step runs, so the logOut call further down does
      // not change which earlier steps ran.
      val loggedIn = isLoggedIn

      // The three password branches form one else-if chain, so at most one of them runs.
      if (isDorderio() && prefVersionCode < 59) {
        if (userId().isNotEmpty())
          userPrefs.putBoolean("prefsKeyIsBrandKitSetup", getBoolean("prefsKeyIsBrandKitSetup"))

        if (contains("password"))
          savePassword(getString("password"))
      } else if (isDorderio() && prefVersionCode < 66) {
        val legacyToken = getString("password")

        if (legacyToken.isNotEmpty()) {
          try {
            // The legacy password was encrypted with a key derived from the device ID
            val keyString = Base64.encodeToString(deviceIdOrUnknown.toByteArray(), 0)
              .let { it.substring(0, it.length - 3) }
              .let {
                if (it.length > 16) it.substring(it.length - 16)
                else it.padStart(16, 'X')
              }

            // The same 16 bytes serve as both the AES key and the CBC IV.
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            val key = SecretKeySpec(keyString.toByteArray(), "AES")

            cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(keyString.toByteArray()))

            // The stored encrypted length limits how much of the decoded input update reads.
            // update returns the number of bytes it wrote, and doFinal appends the remainder at
            // that offset in the same buffer.
            val encryptedLength = getInt("key_plne")
            val decrypted = ByteArray(cipher.getOutputSize(encryptedLength))
            // "==" and a newline are appended to the stored token before Base64 decoding.
            cipher.doFinal(decrypted, cipher.update(Base64.decode("$legacyToken==\n", 0), 0, encryptedLength, decrypted, 0))

            // The decrypted buffer can be longer than the plaintext, so it is cut to the stored
            // plaintext length before saving.
            savePassword(String(decrypted).substring(0, getInt("key_pln")))
          } catch (e: Throwable) {
            if (e is CancellationException) throw e

            logException(6, e)
          }
        }
      } else if (contains("password") && when {
          // Later versions stored the password as plain text, and it is passed directly to
          // savePassword.
          isDorderio() -> prefVersionCode < 319
          isPdfEditor() -> prefVersionCode < 5317
          else -> isVideoApp() && prefVersionCode < 16
        }
      ) {
        savePassword(getString("password"))
      }

      // Custom formats stored as a JSON array of objects with short field names are rebuilt as
      // LayoutFormat objects with isCustom set.
      if (isDorderio() && prefVersionCode < 62 && userId().isNotEmpty() && userPrefs.contains("userPrefsKeyCustomFormats")) {
        val error = try {
          JSONArray(userPrefs.getString("userPrefsKeyCustomFormats")).run {
            (0 until length()).map {
              val json = getJSONObject(it)
              LayoutFormat().apply {
                id = json.getLong("a")
                name = json.getString("b")
                title = json.getString("c")
                unit = json.getString("e")
                width = json.getDouble("f").toFloat()
                height = json.getDouble("g").toFloat()
                dpi = json.getInt("j")
                isCustom = true
              }
            }.also {
              // saveCustomFormats runs only after every element has parsed. A single bad element
              // aborts the whole list, which is then removed below.
              saveCustomFormats(it)
            }
          }
          null
        } catch (e: Throwable) {
          if (e is CancellationException) throw e

          logException(6, e)
          e
        }

        // Custom formats that can't be read anymore are dropped
        if (error != null)
          userPrefs.remove("userPrefsKeyCustomFormats")
      }

      if (isDorderio() && prefVersionCode < 70 && userId().isNotEmpty()) {
        userPrefs.putBoolean("prefsKeyDoNotShowImageLicenseDisclaimer", getBoolean("prefsKeyDoNotShowImageLicenseDisclaimer"))
        userPrefs.putBoolean("prefsKeyHasCreatedABook", getBoolean("prefsKeyHasCreatedABook"))
      }

      if (isDorderio() && prefVersionCode < 94)
        remove("prefsKeyInvalidOrderIds")

      if (isDorderio() && prefVersionCode < 96) {
        userPrefs.apply {
          val fallbacks = Locale.getDefault()

          // The pending language code comes from the device's default locale, not from any stored
          // value.
          putString("prefsKeyPendingLanguageCode", fallbacks.language)
        }

        // The country is copied only when it is non-empty.
        getString("country_id").takeIf { it.isNotEmpty() }?.let {
          userPrefs.putString("prefsKeyPendingCountryCode", it)
        }

        // These flags move from the user's preferences into the global ones, and are removed from
        // the user's preferences below. The copy must come first.
        putBoolean("prefsKeyFacebookLiked", userPrefs.getBoolean("prefsKeyFacebookLiked"))
        putBoolean("prefsKeyFacebookShared", userPrefs.getBoolean("prefsKeyFacebookShared"))
        putBoolean("prefsKeyInstagramLiked", userPrefs.getBoolean("prefsKeyInstagramLiked"))
        putBoolean("prefsKeyInstagramShared", userPrefs.getBoolean("prefsKeyInstagramShared"))
        putBoolean("prefsKeyTwitterFollowing", userPrefs.getBoolean("prefsKeyTwitterFollowing"))
        putBoolean("prefsKeyTwitterShared", userPrefs.getBoolean("prefsKeyTwitterShared"))
        putBoolean("prefsKeyMiscInvited", userPrefs.getBoolean("prefsKeyMiscInvited"))

        userPrefs.run {
          remove("prefsKeyFacebookLiked")
          remove("prefsKeyFacebookShared")
          remove("prefsKeyInstagramLiked")
          remove("prefsKeyInstagramShared")
          remove("prefsKeyTwitterFollowing")
          remove("prefsKeyTwitterShared")
          remove("prefsKeyMiscInvited")
        }
      }

      // The email is copied to "user_email" for Dorderio before 99 and for the PDF editor before
      // 12.
      if (contains("email") && when {
          isDorderio() -> prefVersionCode < 99
          else -> isPdfEditor() && prefVersionCode < 12
        }
      ) {
        try {
          putString("user_email", getString("email"))
        } catch (e: Throwable) {
          if (e is CancellationException) throw e

          logException(6, e)
        }
      }

      // For versions 96 to 99 inclusive, quotes around stored codes are removed. For example,
      // "\"en\"" becomes "en", while a value quoted on only one side is left unchanged.
      if (isDorderio() && prefVersionCode in 96L..99L) {
        userPrefs.apply {
          putString("prefsKeyPendingLanguageCode", getString("prefsKeyPendingLanguageCode").removeSurrounding("\""))
          putString("prefsKeyPendingCountryCode", normalizeCode(getString("prefsKeyPendingCountryCode").removeSurrounding("\"")))
        }

        putString("language_code", getString("language_code").removeSurrounding("\""))
        putString("country_id", normalizeCode(getString("country_id").removeSurrounding("\"")))
      }

      if (isDorderio() && userPrefs.contains("prefsKeyDetails") && prefVersionCode < 201)
        Cache.updateDetails(userDetailsJson(), JSONArray(userPrefs.getString("prefsKeyDetails")), userPrefs)

      // The "s3_secret" key is removed for every stored version.
      if (contains("s3_secret"))
        remove("s3_secret")

      if (when {
          isDorderio() -> prefVersionCode < 314
          isPdfEditor() -> prefVersionCode < 5314
          else -> isVideoApp() && prefVersionCode < 12
        }
      )
        // Sets "prefsKeyPushRegistered" to false for the older versions.
        putBoolean("prefsKeyPushRegistered", false)

      if (when {
          isDorderio() -> prefVersionCode < 212
          else -> isPdfEditor() && prefVersionCode < 209
        }
      )
        userPrefs.remove("prefsKeyCancelledInApp")

      // The PDF-editor check applies only below 5000, and tests the last three digits. For
      // example, 4220 gives 220 < 242 and passes, while 5220 fails the first check.
      if (when {
          isDorderio() -> prefVersionCode < 242
          else -> isPdfEditor() && prefVersionCode < 5000 && prefVersionCode % 1000 < 221
        }
      ) {
        // These removals use their own editor, applied immediately.
        editor().remove("monthlyFreeTrial").remove("annualFreeTrial").apply()
      }

      // Example: version 221 gives 221 % 1000 = 221 < 222, so per-URL PDF import prevention keys
      // are cleared from the user's preferences.
      if (isPdfEditor() && prefVersionCode < 5000 && prefVersionCode % 1000 < 222) {
        val userEditor = userPrefs.editor()
        var removed = false

        userPrefs.all.keys.asSequence().filter(::isPdfImportPreventionKeyCheck).forEach {
          userEditor.remove(it)
          removed = true
        }

        // The editor is applied only if at least one key was removed.
        if (removed) userEditor.apply()
      }

      with (userPrefs) {
        if (getBoolean("prefsKeyHasBrandKitImages") && when {
            isDorderio() -> prefVersionCode < 249
            else -> isPdfEditor() && prefVersionCode < 5000 && prefVersionCode % 1000 < 229
          }
        )
          // Users with brand kit images get tab index 2 stored for the photo picker screen.
          putInt("prefsKeyLastTabFor_" + Screen.PULL_OUT_PHOTO_PICKER, 2)
      }

      if (loggedIn && when {
          // These are exact version matches, not thresholds, so only users coming from that one
          // version lose the discount offer.
          isDorderio() -> prefVersionCode == 300L
          else -> isPdfEditor() && prefVersionCode == 5300L
        }
      )
        userPrefs.remove("prefsKeyOfferingDiscount")

      if (loggedIn && when {
          isDorderio() -> prefVersionCode < 305
          else -> isPdfEditor() && prefVersionCode < 5306
        }
      ) {
        try {
          getString("prefsKeyCompaniesJsonString").also {
            if (it.isNotEmpty())
              // An empty string skips saving, and malformed JSON is logged without stopping the
              // other steps.
              saveCompanies(JSONArray(it))
          }
        } catch (e: Throwable) {
          if (e is CancellationException) throw e

          logException(6, e)
        }
      }

      // A logged-out user with a stored email has push privacy consent required but not given.
      if (!loggedIn && when {
          isDorderio() -> prefVersionCode < 316
          isPdfEditor() -> prefVersionCode < 5315
          else -> isVideoApp() && prefVersionCode < 14
        } && getString("user_email").isNotEmpty()
      ) {
        OneSignal.setRequiresUserPrivacyConsent(true)
        OneSignal.provideUserConsent(false)
      }

      if (when {
          isDorderio() -> prefVersionCode < 321
          isPdfEditor() -> prefVersionCode < 5317
          else -> isVideoApp() && prefVersionCode < 18
        }
      ) {
        // The caughtUp result decides both the flag set below and which format keys
        // migrateFormatEnabledPref converts.
        val caughtUp = caughtUpOnUserEnumeratedOrderFormatVisibilityChanges()

        // The video app never gets this flag. Other apps get it when the user is not in a company,
        // is a company admin, or is caught up.
        if (!isVideoApp() && (!isInCompany() || isCompanyAdmin() || caughtUp))
          putBoolean("prefsKeyLegacyPortDisabledFormats", true)

        // In the preferences opened here, format order keys are dropped and format-enabled keys
        // are converted. The "Ported" marker is then written, which is the same marker
        // portLegacyPreferencesFor checks on its receiver.
        val brandKit = Preferences.getOrCreatePreferences(this@portLegacyPreferences, "")
        val brandKitEditor = brandKit.editor()

        brandKit.all.forEach { (key, value) ->
          if (key.startsWith("userPrefsKeyFormatOrder")) {
            brandKitEditor.remove(key)
          } else {
            brandKitEditor.migrateFormatEnabledPref(key, value, caughtUp)
          }
        }

        brandKitEditor.putBoolean("prefsKeyLegacyPortedDisabledFormats", true)
        brandKitEditor.apply()

        if (loggedIn)
          putString("email_token", userPrefs.getString("prefsKeyEmailToken"))
      }

      if (loggedIn && when {
          isDorderio() -> prefVersionCode < 329
          else -> isPdfEditor() && prefVersionCode < 5319
        } && userPrefs.getString("prefsKeyLastEditedDesignProject").isNotEmpty()
      ) {
        // The last edited project is restored from the user's stored project and name strings.
        Project.restoreLastEdited(this@portLegacyPreferences, null, userPrefs.getString("prefsKeyLastEditedDesignProject"), userPrefs.getString("prefsKeyLastEditedProjectName"))
      }

      // Format caches are removed from the global preferences here, before
      // handleAsyncPerformanceMigrations is started at the end. That later step therefore finds
      // fewer keys to move into files.
      if (when {
          isDorderio() -> prefVersionCode < 508
          isPdfEditor() -> prefVersionCode < 5524
          isLogoApp() -> prefVersionCode < 20
          else -> isVideoApp() && prefVersionCode < 85
        }
      ) {
        all.keys.forEach {
          if (it.startsWith("prefsKeyFormatsCacheFor_"))
            remove(it)
        }

        if (loggedIn) {
          userPrefs.run {
            remove("userPrefsKeyFormatOrder")
          }
        }
      }

      if (loggedIn && when {
          isDorderio() -> prefVersionCode < 407
          isPdfEditor() -> prefVersionCode < 5403
          else -> isVideoApp() && prefVersionCode < 29
        }
      ) {
        // The user refresh is delayed by 1000 ms. loggedIn is always true at this point because
        // the condition above requires it.
        runDelayed(1000L) {
          runUtilsSetupIf(loggedIn)
        }
      }

      if (loggedIn && when {
          isDorderio() -> prefVersionCode < 417
          isPdfEditor() -> prefVersionCode < 5414
          else -> isVideoApp() && prefVersionCode < 36
        } && contains("member_id")
      )
        userPrefs.putInt("member_id", getInt("member_id"))

      // A companies list stored as exactly "[]" is removed, while non-empty lists are kept.
      if (when {
          isDorderio() -> prefVersionCode < 429
          isPdfEditor() -> prefVersionCode < 5424
          else -> isVideoApp() && prefVersionCode < 46
        } && getString("prefsKeyCompaniesJsonString") == "[]"
      )
        remove("prefsKeyCompaniesJsonString")

      if (isPdfEditor() && prefVersionCode < 5317)
        userPrefs.putBoolean("prefsKeyAcceptedPdfTerms", true)

      if (when {
          isDorderio() -> prefVersionCode < 537
          isPdfEditor() -> prefVersionCode < 5542
          isVideoApp() -> prefVersionCode < 96
          else -> isLogoApp() && prefVersionCode < 32
        }
      ) {
        // The cached config and trial keys are dropped, and a forced remote fetch is launched on
        // the IO dispatcher without waiting for it.
        val configEditor = editor()
        configEditor.remove("prefsKeyConfig")
        configEditor.remove("prefsKeyLastConfigUpdate")
        configEditor.remove("monthlyFreeTrial")
        configEditor.remove("annualFreeTrial")
        configEditor.apply()

        Dorderio.appScope.launch(ioDispatcher()) {
          this@portLegacyPreferences.injectedConfigRepository.fetchRemote(true)
        }
      }

      if (when {
          isDorderio() -> prefVersionCode < 447
          isPdfEditor() -> prefVersionCode < 5436
          else -> isVideoApp() && prefVersionCode < 50
        }
      ) {
        // Both flags are consumed per user by portLegacyPreferencesFor.
        putBoolean("prefsKeyClearLastMarketplaceSearch", true)
        putBoolean("prefsKeyLegacyPortDisabledFormats", true)
      }

      if (when {
          isDorderio() -> prefVersionCode < 463
          else -> isPdfEditor() && prefVersionCode < 5505
        } && userPrefs.contains("prefsKeyLastEditedProject")
      ) {
        userPrefs.putString("prefsKeyLastEditedDesignProject", userPrefs.getString("prefsKeyLastEditedProject"))
      }

      if (when {
          isDorderio() -> prefVersionCode < 614
          isPdfEditor() -> prefVersionCode < 5596
          isVideoApp() -> prefVersionCode < 112
          else -> isLogoApp() && prefVersionCode < 50
        }
      ) {
        // portLegacyPreferencesFor reads this flag and then clears projects-cache keys from the
        // user's preferences.
        putBoolean("prefsKeyLegacyClearProjectsCache", true)
      }

      // The automation cache is copied only if the user's preferences do not already have one, so
      // newer data is never overwritten.
      if (loggedIn && !userPrefs.contains("prefsKeyAutomationCache") && contains("prefsKeyAutomationCache"))
        userPrefs.putString("prefsKeyAutomationCache", getString("prefsKeyAutomationCache"))

      // The templates request runs in the application scope, and this function does not wait for
      // it.
      if (microApp == MicroApp.COLL && prefVersionCode < 599) {
        // The templates of the active company, keyed as FormatsRepository keys its own refreshes.
        Dorderio.formatsRepository.fetchAllFormatsTemplates(Dorderio.applicationScope, activeCompanyId.toString() + Cache.environmentSuffix, null)
      }

      // Only exact versions qualify: 5627 for the PDF editor, or 642 and 643 for a Dorderio user
      // outside any company. The user must also be an auto-renewing subscriber.
      if (!loggedIn && when {
          isPdfEditor() -> prefVersionCode == 5627L
          else -> isDorderio() && !isInCompany() && (prefVersionCode == 643L || prefVersionCode == 642L)
        } && (isSubscriber() && isAutoRenewing())
      ) {
        putBoolean("prefsKeyLegacyCheckCancellation", true)
      }

      // The bounds are exclusive on both sides, so only versions 20 to 23 lose these offer keys.
      if (loggedIn && isWhiteLabel() && !isWhiteLabelDemo() && 19L < prefVersionCode && prefVersionCode < 24L) {
        userPrefs.remove("prefsKeySkippedUpgradeOffer")
        userPrefs.remove("prefsKeyLastSkippedLimitedOffer")
        userPrefs.remove("prefsKeyLimitedOfferRepeat")
      }

      if (loggedIn && when {
          isDorderio() -> prefVersionCode < 554
          isPdfEditor() -> prefVersionCode < 5561
          isVideoApp() -> prefVersionCode < 101
          else -> isLogoApp() && prefVersionCode < 37
        }
      ) {
        // Runs the per-user port with newUser false, reading the flags set above from these global
        // preferences.
        userPrefs.portLegacyPreferencesFor(prefs = this)
      }

      if (when {
          isDorderio() -> prefVersionCode < 664
          isPdfEditor() -> prefVersionCode < 5643
          isVideoApp() -> prefVersionCode < 132
          isLogoApp() -> prefVersionCode < 78
          isBusinessCardsFlavor() -> prefVersionCode < 674
          isInvitationMaker() -> prefVersionCode < 12
          else -> isWhiteLabel() && !isWhiteLabelDemo() && prefVersionCode < 57
        }
      ) {
        putBoolean("prefsKeyRecheckReferrer", false)
      }

      if (isBusinessCardsFlavor() && prefVersionCode < 663) {
        remove("first_run")
        putBoolean("prefsKeyShowCardIntro", true)
        // The user is logged out during the migration, after the steps that depended on the
        // earlier login state.
        this@portLegacyPreferences.logOut(LogOutFlow.NEW_API)
      }

      if (when {
          isDorderio() -> prefVersionCode < 656
          isPdfEditor() -> prefVersionCode < 5636
          isLogoApp() -> prefVersionCode < 73
          else -> isWhiteLabel() && !isWhiteLabelDemo() && prefVersionCode < 17
        }
      ) {
        remove("prefsKeyWhatsNewInReleaseVersionShown")
      }
    }

    val aboutLibraries = "aboutLibraries"
    val startProvisionVersion = 678L

    // && binds tighter than ||, so the check is (1 ≤ version < 678) or a debug build. A fresh
    // install with version 0 is skipped, except in debug.
    if (1 <= prefVersionCode && prefVersionCode < startProvisionVersion || AppConfig.isDebug) {
      Preferences.getOrCreatePreferences(this@portLegacyPreferences, aboutLibraries, false).remove("autoDetectedLibraries")
    }

    if (prefVersionCode < startProvisionVersion) {
      // Every version below 678, including 0, is raised to 678. The async migrations still receive
      // the older value.
      putLongById(R.string.key_version_code, startProvisionVersion)

      handleAsyncPerformanceMigrations(prefVersionCode, this)
    }
  }
}

/**
 * Refreshes the user only when runSetup is true.
 */
fun runUtilsSetupIf(runSetup: Boolean) {
  if (runSetup) refreshUser()
}

/**
 * True for per-URL PDF import prevention keys.
 */
fun isPdfImportPreventionKeyCheck(key: String) = key.startsWith("prefsKeyPdfPreventImportForUrl_")

/**
 * Applies the global migration flags to a user's preferences (the receiver). With newUser true, it
 * only writes the completion markers, so the cleanup below never runs for a fresh user. Otherwise
 * the changes go through one editor that is applied at most once.
 */
fun SharedPreferences.portLegacyPreferencesFor(newUser: Boolean = false, prefs: SharedPreferences = preferences()) {
  if (newUser) {
    if (prefs.getBoolean("prefsKeyLegacyClearProjectsCache"))
      putBoolean("prefsKeyLegacyClearedProjectsCache", true)
    if (prefs.getBoolean("prefsKeyClearLastMarketplaceSearch"))
      putBoolean("prefsKeyClearedLastMarketplaceSearch", true)
    if (prefs.getBoolean("prefsKeyLegacyPortDisabledFormats"))
      putBoolean("prefsKeyLegacyPortedDisabledFormats", true)
    putBoolean("prefsKeyLegacyPortedOrders", true)
  } else {
    val editor = editor()
    var hadChanges = false

    // Each cleanup runs only when the global flag is set and this user's marker is absent.
    if (prefs.getBoolean("prefsKeyLegacyClearProjectsCache") && !getBoolean("prefsKeyLegacyClearedProjectsCache")) {
      all.keys.asSequence().filter {
        isProjectsCacheKeyAlias(it)
      }.forEach {
        editor.remove(it)

        hadChanges = true
      }
    }

    if (prefs.getBoolean("prefsKeyClearLastMarketplaceSearch") && !getBoolean("prefsKeyClearedLastMarketplaceSearch")) {
      all.keys.asSequence().filter {
        isSearchCacheKeyAlias(it)
      }.forEach {
        editor.remove(it)

        hadChanges = true
      }
    }

    if (prefs.getBoolean("prefsKeyLegacyPortDisabledFormats") && !getBoolean("prefsKeyLegacyPortedDisabledFormats")) {
      // Every entry in the receiver goes through migrateFormatEnabledPref, and entries without the
      // format-enabled prefix are left unchanged.
      val caughtUp = caughtUpOnUserEnumeratedOrderFormatVisibilityChanges()

      all.forEach { (key, value) ->
        editor.migrateFormatEnabledPref(key, value, caughtUp)
      }

      editor.putBoolean("prefsKeyLegacyPortedDisabledFormats", true)

      hadChanges = true
    }

    // One-off purchases are moved out of the subscription order ids once per user. The marker is
    // written even when nothing moved.
    if (!getBoolean("prefsKeyLegacyPortedOrders")) {
      // One-off purchases are moved out of the subscription order IDs
      var prevOneOff = getStringSet("prefsKeyOneOffOrderIds").toMutableSet()
      var prevOrderIds = getStringSet("prefsKeyOrderIds").toMutableSet()
      var prevCancelled = getStringSet("prefsKeyCancelledOrderIds").toMutableSet()
      var prevAccountHold = getStringSet("prefsKeyAccountHoldOrderIds").toMutableSet()
      val pendingAccountHoldonProduct = getString("prefsKeyPendingAccountHoldProduct", null)

      prevOrderIds.toList().forEach {
        // Product ids are read from the global preferences passed in, not from the receiver.
        val productId = prefs.getString("prefsKeyProductFor_" + it)

        // Example: ids {A, B} where A's product is "credits_10" become OrderIds {B} and OneOff
        // {A}, and A is dropped from the cancelled and account-hold sets.
        if (productId.startsWith("credits") || "lifetime" in productId) {
          prevOrderIds.remove(it)
          prevOneOff.add(it)
          prevCancelled.remove(it)
          prevAccountHold.remove(it)

          if (pendingAccountHoldonProduct == productId)
            editor.remove("prefsKeyPendingAccountHoldProduct")
        }
      }

      // prevOneOff also holds ids that were already stored, so the sets are rewritten whenever any
      // one-off id exists.
      if (prevOneOff.isNotEmpty()) {
        editor.putStringSet("prefsKeyOneOffOrderIds", prevOneOff)
        editor.putStringSet("prefsKeyOrderIds", prevOrderIds)
        editor.putStringSet("prefsKeyCancelledOrderIds", prevCancelled)
        editor.putStringSet("prefsKeyAccountHoldOrderIds", prevAccountHold)

        editor.remove("prefsKeyCancelledInApp")
      }

      editor.putBoolean("prefsKeyLegacyPortedOrders", true)

      hadChanges = true
    }

    if (hadChanges) editor.apply()

    // Purchased products are merged into the global set, with set union removing duplicates, and
    // are then removed from the receiver.
    if (contains("prefsKeyPurchasedProducts")) {
      prefs.putStringSet(
        "prefsKeyPurchasedProducts",
        prefs.getStringSet("prefsKeyPurchasedProducts") + getStringSet("prefsKeyPurchasedProducts")
      )

      remove("prefsKeyPurchasedProducts")
    }
  }
}

/**
 * True for projects cache and projects pagination keys.
 */
fun isProjectsCacheKey(key: String) = key.startsWith("prefsKeyProjectsCacheFor") || key.startsWith("prefsKeyProjectsPaginationDataFor")

/**
 * True for the marketplace search cache keys that are cleared once per user.
 */
fun isSearchCacheKey(key: String) = key.startsWith("userPrefsKeyKeepEmptyProvidersFor_") || key.startsWith("prefsKeyLastSearchProvidersFor_")
    || key.startsWith("prefsKeyLastSearchCollectionsFor_") || key.startsWith("prefsKeyLastSearchCostsFor_")
    || key.startsWith("prefsKeyLastSearchOrientationsFor_")

/**
 * Format id "2331" is replaced by "2325", and every other id is left unchanged.
 */
fun ProjectPage.remapLegacyProductId() {
  if (formatId == "2331")
    formatId = "2325"
}

/** The invitation maker builds ("invitation…" flavours). */
private fun isInvitationMaker(): Boolean = flavour.startsWith("invitation")

/** A white label build made for demonstrations ("…demo…" flavours). */
private fun isWhiteLabelDemo(): Boolean = isWhiteLabel() && flavour.contains("demo", ignoreCase = true)

/** Reloads the signed-in user's details from the server. */
private fun refreshUser() {
  // Launched in the app scope so the caller is not blocked. Failures other than cancellation are
  // logged and not rethrown.
  Dorderio.appScope.launch {
    try {
      Dorderio.userRepository.fetchUserDetails()
    } catch (e: CancellationException) {
      throw e
    } catch (t: Throwable) {
      logThrowable(5, t)
    }
  }
}
