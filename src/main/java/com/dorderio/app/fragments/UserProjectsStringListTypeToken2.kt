/*
 * A second Gson type token capturing List<String> for string list parsing.
 */
package com.dorderio.app.fragments

import com.google.gson.reflect.TypeToken

class UserProjectsStringListTypeToken2 : TypeToken<List<String>>()
