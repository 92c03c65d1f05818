package com.dorderio.multiplatform.data.imageAi

import de.jensklingenberg.ktorfit.internal.ClassProvider as a_2
import api.ApiClient

/**
 * Factory for creating AiService from an ApiClient.
 */
internal class AiServiceFactory : a_2<AiService> {
    override fun a(_ktorfit: ApiClient): AiService = _AiServiceImpl(_ktorfit)
}
