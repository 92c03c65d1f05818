/*
 * Untyped Gson token used when parsing the empty fallback list.
 */
package com.dorderio.app.fragments

import com.google.gson.reflect.TypeToken

class RawPdfObjectTypeTokenB : TypeToken<Any?>()
