package com.dorderio.app.activity.main

import com.dorderio.app.model.SocialTarget
import com.google.gson.reflect.TypeToken

// MutableSet is invariant, so the element type is captured without a wildcard
class ExactSocialTargetSetTypeToken : TypeToken<MutableSet<SocialTarget>>()
