/*
 * Gson TypeToken subclass capturing the read-only Set of SocialTarget type.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.SocialTarget
import com.google.gson.reflect.TypeToken

class SocialTargetSetTypeToken : TypeToken<Set<SocialTarget>>()
