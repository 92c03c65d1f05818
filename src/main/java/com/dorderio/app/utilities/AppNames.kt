package com.dorderio.app.utilities

import com.dorderio.app.AppConfig
import com.dorderio.app.BuildConfig

/**
 * Names that identify this build to the server and in the remote config. The build flavour is
 * the base app name followed by the micro app, e.g. "dorderioBizc" for the business card app.
 */

private const val BASE_APP_NAME = "dorderio"

/** The base app of the flavour, e.g. "dorderio". */
fun getAppName(): String = BASE_APP_NAME

/** The micro app part of the flavour in lower case ("bizc"), empty for the main app. */
val flavour: String
    get() = BuildConfig.FLAVOR.removePrefix(BASE_APP_NAME).lowercase()

/** The name sent as app_name with every request and used to key per-app remote settings. */
@get:JvmName("cookieAppNameValue")
val cookieAppName: String
    get() = flavour.ifEmpty { BASE_APP_NAME }

fun cookieAppName(): String = cookieAppName

fun getCookieAppName(): String = cookieAppName

val appKey: String get() = cookieAppName

fun appKey(): String = cookieAppName

/** The micro app this build is, or null for the main app. */
fun currentMicroApp(): MicroApp? = MicroApp.values().firstOrNull { it.name.equals(flavour, ignoreCase = true) }

fun getMicroApp(): MicroApp? = currentMicroApp()

/** Product name used in folder and file names, e.g. "Dorderio_Videos". */
fun getProductName(): String = AppInfo.appName.replace(Regex("[^A-Za-z0-9]+"), "")

/** Remote config keys of other environments than production carry their name, e.g. "qa_". */
fun environmentKeyPrefix(): String = if (AppConfig.prod) "" else "${AppConfig.environmentName}_"
