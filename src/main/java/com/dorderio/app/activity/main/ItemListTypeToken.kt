/*
 * Gson type token subclass that captures the generic type List<SocialNotification>.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.SocialNotification
import com.google.gson.reflect.TypeToken

class ItemListTypeToken : TypeToken<List<SocialNotification>>()
