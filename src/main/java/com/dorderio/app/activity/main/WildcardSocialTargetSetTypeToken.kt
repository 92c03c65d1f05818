/*
 * Gson TypeToken subclass capturing Set of SocialTarget through its generic supertype.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.SocialTarget
import com.google.gson.reflect.TypeToken

class WildcardSocialTargetSetTypeToken : TypeToken<Set<SocialTarget>>()
