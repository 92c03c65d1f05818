package com.dorderio.multiplatform.data.imageAi

import de.jensklingenberg.ktorfit.internal.ClassProvider
import de.jensklingenberg.ktorfit.Ktorfit

/**
 * Factory for creating AiService from a Ktorfit instance.
 */
internal class AiServiceFactory : ClassProvider<AiService> {
    override fun create(_ktorfit: Ktorfit): AiService = _AiServiceImpl(_ktorfit)
}
