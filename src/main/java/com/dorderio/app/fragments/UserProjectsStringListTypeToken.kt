/*
 * Gson type token capturing List<String> for deserializing lists of strings.
 */
package com.dorderio.app.fragments

import com.google.gson.reflect.TypeToken

class UserProjectsStringListTypeToken : TypeToken<List<String>>()
