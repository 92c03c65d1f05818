package com.dorderio.multiplatform.data.imageAi

import api.ApiClient

/**
 * Builds the generated service implementation on this client.
 */
internal fun ApiClient.createAiService(): AiService = _AiServiceImpl(this)
