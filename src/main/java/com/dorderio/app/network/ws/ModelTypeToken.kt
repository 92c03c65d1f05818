/*
 * Gson type token that carries the ChannelMessage type for deserialization.
 */
package com.dorderio.app.network.ws

import com.dorderio.app.model.ChannelMessage
import com.google.gson.reflect.TypeToken

class ModelTypeToken : TypeToken<ChannelMessage>()
