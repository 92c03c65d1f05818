/*
 * Calls the callback with the given LocaleSets value, passed on unchanged.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.LocaleSets

fun languageCallback(callback: (language: LocaleSets) -> Unit, language: LocaleSets) =
    callback(language)
