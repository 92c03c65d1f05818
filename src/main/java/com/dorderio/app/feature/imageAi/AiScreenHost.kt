package com.dorderio.app.feature.imageAi

/** The host of an [AiScreenHandler]: the same interface as [AiScreenHandler2]. */
typealias AiScreenHost = AiScreenHandler2
