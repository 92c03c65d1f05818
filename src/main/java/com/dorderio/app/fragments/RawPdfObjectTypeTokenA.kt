/*
 * Untyped Gson token used when the stored list is retried.
 */
package com.dorderio.app.fragments

import com.google.gson.reflect.TypeToken

class RawPdfObjectTypeTokenA : TypeToken<Any?>()
