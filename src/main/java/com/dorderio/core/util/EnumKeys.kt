package com.dorderio.core.util

import java.util.Locale

/*
 * Keys, labels and stored values derived from enum constants. They are the constant's name in lower case, which is the
 * form the server, the preferences and the analytics events use; [toEnumName] turns them back into constant names.
 */

/** The constant's name in lower case, e.g. AI_LOGO_MAKER becomes "ai_logo_maker". */
fun Enum<*>.toKey(): String = name.lowercase(Locale.ROOT)

fun tagOf(constant: Enum<*>): String = constant.toKey()

fun Enum<*>.toPath(): String = toKey()

fun screenUrl(constant: Enum<*>): String = constant.toPath()

fun Enum<*>.pathName(): String = toKey()

fun Enum<*>.toApiValue(): String = toKey()

fun Enum<*>.toStoredName(): String = toKey()

fun Enum<*>.toValueString(): String = toKey()

fun Enum<*>.toPrefString(): String = toKey()

fun Enum<*>.toLowerCaseName(): String = toKey()

fun Enum<*>.toLogName(): String = toKey()

fun Enum<*>.toAnalyticsParam(): String = toKey()

fun Enum<*>.toAnalyticsName(): String = toKey()

fun Enum<*>.toAnalyticsValue(): String = toKey()

fun Enum<*>.permissionKeyOf(): String = toKey()

val Enum<*>.storageKey: String get() = toKey()

val Enum<*>.snakeCaseName: String get() = toKey()

/** The in-app address of a redirect target. */
fun Enum<*>.redirectUrl(): String = toPath()

@JvmName("redirectUrlOf")
fun redirectUrl(target: Enum<*>): String = target.toPath()

/** The constant's name as words in lower case, e.g. VIDEO_PART becomes "video part". */
fun Enum<*>.toLabel(): String = toKey().replace('_', ' ')

fun Enum<*>.typeName(): String = toLabel()

val Enum<*>.typeLabel: String get() = toLabel()

/** An HTTP method constant as the method name requests carry, e.g. "GET". */
val Enum<*>.methodName: String get() = name.uppercase(Locale.ROOT)
