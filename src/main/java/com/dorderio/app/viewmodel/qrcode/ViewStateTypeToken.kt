/*
 * Gson TypeToken whose captured type argument is QrViewState.
 */
package com.dorderio.app.viewmodel.qrcode

import com.google.gson.reflect.TypeToken

class ViewStateTypeToken : TypeToken<QrViewState>()
