/*
 * Gson token for a mutable string list, each passed to Project.loadProject.
 */
package com.dorderio.app.fragments

import com.google.gson.reflect.TypeToken

class RawPdfStringListTypeToken : TypeToken<MutableList<String>>()
