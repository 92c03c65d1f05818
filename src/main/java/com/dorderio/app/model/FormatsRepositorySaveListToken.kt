/*
 * Gson type token capturing List<FormatSection>, so the element type survives erasure.
 */
package com.dorderio.app.model

import com.google.gson.reflect.TypeToken

class FormatsRepositorySaveListToken : TypeToken<List<FormatSection>>()
