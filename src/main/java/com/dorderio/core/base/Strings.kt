/*
 * Reads localized string and plural resources from currentResources(). Every public function and
 * property here funnels into one of two private helpers: stringWith for plain and formatted
 * strings, and pluralWith for quantity strings. A change to either helper therefore changes all
 * the aliases at once. Each call reads the resources again, since nothing is cached here.
 */
package com.dorderio.core.base

import androidx.annotation.PluralsRes
import androidx.annotation.StringRes

/**
 * Reads a string resource in the app's current language. With [args] the string is formatted;
 * without, it is returned as written, so a lone "%" in it stays.
 */
private fun stringWith(@StringRes id: Int, args: Array<out Any?>): String =
    if (args.isEmpty())
        /**
         * An empty argument array lands here, so a formatting alias called with no arguments, such
         * as stringOf(id), returns the same text as getStringRes(id).
         */
        currentResources().getString(id)
    else
        currentResources().getString(id, *args)

/**
 * Reads a plural resource for [quantity]. The quantity is the first format argument, followed by
 * [args], e.g. "%2$s for %1$d credits".
 */
private fun pluralWith(@PluralsRes id: Int, quantity: Int, args: Array<out Any?>): String =
    currentResources().getQuantityString(id, quantity, quantity, *args)

/**
 * Passes an empty array so the unformatted branch is taken; most single-argument aliases below
 * delegate here.
 */
fun getStringRes(@StringRes id: Int): String = stringWith(id, emptyArray())

@JvmName("getStringResOf")
fun @receiver:StringRes Int.getStringRes(): String = getStringRes(this)

/**
 * The vararg reaches stringWith as its array, so the arguments fill the format placeholders in
 * order.
 */
fun getStringWithArgs(@StringRes id: Int, vararg args: Any?): String = stringWith(id, args)

@JvmName("getStringWithArgsOf")
fun @receiver:StringRes Int.getStringWithArgs(vararg args: Any?): String = stringWith(this, args)

/**
 * The quantity does two jobs: Android picks the plural form from it under the locale's rules, and
 * it fills %1$d. With quantity 3 in English, the "other" form is chosen and 3 is printed.
 */
fun getQuantityStringWithArgs(@PluralsRes id: Int, quantity: Int, vararg args: Any?): String = pluralWith(id, quantity, args)

/**
 * From here on each name is an alias: those taking only an id end in getStringRes, those taking
 * varargs in stringWith.
 */
fun stringById(@StringRes id: Int): String = getStringRes(id)

fun getStringById(@StringRes id: Int): String = getStringRes(id)

fun stringOf(@StringRes id: Int, vararg args: Any?): String = stringWith(id, args)

fun string(@StringRes id: Int, vararg args: Any?): String = stringWith(id, args)

fun stringRes(@StringRes id: Int, vararg args: Any?): String = stringWith(id, args)

fun str(@StringRes id: Int): String = getStringRes(id)

fun resString(@StringRes id: Int): String = getStringRes(id)

fun appString(@StringRes id: Int): String = getStringRes(id)

fun stringResource(@StringRes id: Int): String = getStringRes(id)

fun localizedString(@StringRes id: Int): String = getStringRes(id)

/**
 * A getter, so every read looks the resource up again.
 */
val @receiver:StringRes Int.localizedString: String
    get() = getStringRes(this)

val @receiver:StringRes Int.res: String
    get() = getStringRes(this)

fun resourceString(@StringRes id: Int): String = getStringRes(id)

@JvmName("resourceStringOf")
fun @receiver:StringRes Int.resourceString(): String = getStringRes(this)

fun @receiver:StringRes Int.getStringResource(): String = getStringRes(this)

fun @receiver:StringRes Int.toResourceString(): String = getStringRes(this)

/**
 * Reads as R.string.x.format(arg); the receiver is the resource id, not a format pattern.
 */
fun @receiver:StringRes Int.format(vararg args: Any?): String = stringWith(this, args)

fun i18n(@StringRes id: Int, vararg args: Any?): String = stringWith(id, args)

fun tr(@StringRes id: Int, vararg args: Any?): String = stringWith(id, args)

fun formatString(@StringRes id: Int, vararg args: Any?): String = stringWith(id, args)

fun formattedString(@StringRes id: Int, vararg args: Any?): String = stringWith(id, args)

fun formatStringOf(@StringRes id: Int, vararg args: Any?): String = stringWith(id, args)

fun formattedStringOf(@StringRes id: Int, vararg args: Any?): String = stringWith(id, args)

fun formatRes(@StringRes id: Int, vararg args: Any?): String = stringWith(id, args)

fun formatResString(@StringRes id: Int, vararg args: Any?): String = stringWith(id, args)

fun formatResourceString(@StringRes id: Int, vararg args: Any?): String = stringWith(id, args)

fun formatStr(@StringRes id: Int, vararg args: Any?): String = stringWith(id, args)

fun formatStringRes(@StringRes id: Int, vararg args: Any?): String = stringWith(id, args)

fun formattedStringRes(@StringRes id: Int, vararg args: Any?): String = stringWith(id, args)

fun resFormat(@StringRes id: Int, vararg args: Any?): String = stringWith(id, args)

fun resFormattedString(@StringRes id: Int, vararg args: Any?): String = stringWith(id, args)

fun resourceFormat(@StringRes id: Int, vararg args: Any?): String = stringWith(id, args)

fun stringFormat(@StringRes id: Int, vararg args: Any?): String = stringWith(id, args)

fun stringWithArgs(@StringRes id: Int, vararg args: Any?): String = stringWith(id, args)

fun strFormat(@StringRes id: Int, vararg args: Any?): String = stringWith(id, args)

/**
 * These plural aliases all pass straight to pluralWith, so the quantity is also the first format
 * argument.
 */
fun pluralString(@PluralsRes id: Int, quantity: Int, vararg args: Any?): String = pluralWith(id, quantity, args)

fun pluralFormat(@PluralsRes id: Int, quantity: Int, vararg args: Any?): String = pluralWith(id, quantity, args)

fun pluralOf(@PluralsRes id: Int, quantity: Int, vararg args: Any?): String = pluralWith(id, quantity, args)

fun pluralRes(@PluralsRes id: Int, quantity: Int, vararg args: Any?): String = pluralWith(id, quantity, args)

fun quantityString(@PluralsRes id: Int, quantity: Int, vararg args: Any?): String = pluralWith(id, quantity, args)

fun resPluralString(@PluralsRes id: Int, quantity: Int, vararg args: Any?): String = pluralWith(id, quantity, args)

/**
 * Here the receiver is the plurals id, and quantity still leads the format arguments.
 */
fun @receiver:PluralsRes Int.plural(quantity: Int, vararg args: Any?): String = pluralWith(this, quantity, args)
