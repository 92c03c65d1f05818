/*
 * Creates an AiService backed by this Ktorfit instance.
 */
package com.dorderio.multiplatform.data.imageAi

import de.jensklingenberg.ktorfit.Ktorfit

internal fun Ktorfit.createAiService(): AiService = _AiServiceImpl(this)
