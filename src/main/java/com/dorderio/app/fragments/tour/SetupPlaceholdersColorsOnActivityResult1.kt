/*
 * Suspend lambda object that captures the load flags, setup, key and color, and on invocation
 * hands them all to SetupPlaceholdersColors.checkCompletion, ignoring the scope.
 */
package com.dorderio.app.fragments.tour

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal class SetupPlaceholdersColorsOnActivityResult1(private val contentLoaded: Ref.BooleanRef, private val colorsLoaded: Ref.BooleanRef, private val error: Ref.BooleanRef, private val setup: SetupPlaceholdersColors, private val key: String, private val color: Int) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = SetupPlaceholdersColors.checkCompletion(contentLoaded, colorsLoaded, error, setup, key, color)
}
