package com.dorderio.app

/**
 * The base URL requests go to, under the names part of the code uses for [AppConfig]'s hosts.
 */
object ApiEnvironment {
    /** The API host of the current environment. */
    fun current(): String = AppConfig.apiUrl

    fun currentEnv(): String = current()

    /** The host of the business endpoints (companies, designs, brand kit). */
    fun businessApiUrl(): String = AppConfig.businessApiUrl

    fun getBusinessApiUrl(): String = businessApiUrl()

    /** The host of the brand kit endpoints. */
    fun forBrandKit(): String = businessApiUrl()
}
