/*
 * Gson type token that captures Any as a runtime type.
 */
package com.dorderio.app.model

import com.google.gson.reflect.TypeToken

class FetchCampaignsObjectTypeToken : TypeToken<Any>()
