package com.dorderio.app.network

import android.content.Context
import java.util.concurrent.ConcurrentHashMap

/** Image addresses found to serve what another address stands for, by the address they replace. */
val urlAliases: MutableMap<String, String> = ConcurrentHashMap()

/** Remembers that [alias] serves the content of [url], so later loads of [url] can use it. */
@Suppress("UNUSED_PARAMETER")
fun cacheUrlAlias(context: Context?, url: String, alias: String) {
    urlAliases[url] = alias
}
