/*
 * Captures the generic type Set<SocialTarget> as a Gson type token.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.SocialTarget
import com.google.gson.reflect.TypeToken

class PostSetTypeToken : TypeToken<Set<SocialTarget>>()
