package com.dorderio.multiplatform.data.imageAi

import de.jensklingenberg.ktorfit.internal.ClassProvider as a_2
import de.jensklingenberg.ktorfit.Ktorfit

/**
 * Factory for creating AiService from a Ktorfit instance.
 */
internal class AiServiceFactory : a_2<AiService> {
    override fun create(_ktorfit: Ktorfit): AiService = _AiServiceImpl(_ktorfit)
}
