/*
 * Gson type token used to parse a JSON payload into a DesignStatusMessage.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.DesignStatusMessage
import com.google.gson.reflect.TypeToken

class AutomationMessageTypeToken : TypeToken<DesignStatusMessage>()
