/*
 * Exposes a QrFields receiver's renderState as a standalone suspend function taking QrViewState.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.app.viewmodel.qrcode.QrViewState

private class RenderStateReference(private val receiver: QrFields) :
    suspend (QrViewState) -> Unit by receiver::renderState
