package com.dorderio.app.model

import com.dorderio.app.fragments.library.BrandKitContext

/** The cached brand-kit logos of [context], by folder id (0 = the root folder). */
fun cachedLogos(context: BrandKitContext): MutableMap<Long, MutableList<BrandKitLogo>> = context.brandKitLogos

/** The cached brand-kit videos of [context], by folder id (0 = the root folder). */
fun cachedVideos(context: BrandKitContext): Map<Long, MutableList<BrandKitVideo>> = context.brandKitVideos
