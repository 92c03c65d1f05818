package app.dispatch

import com.dorderio.app.AppConfig
import com.dorderio.app.network.ConfigRepositoryProperties
import com.dorderio.app.network.model.CacheFile
import com.dorderio.app.ui.GlobalErrorHandler
import com.dorderio.app.ui.GlobalErrorHandlerImpl
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

/** The files, scopes and settings the network repositories are built from. */
@Module
@InstallIn(SingletonComponent::class)
class NetworkModule {

    /** The scope a repository keeps for its own background work. */
    @Provides
    @InternalScope
    fun provideDataScope(@Named("Dispatchers") dispatchers: CoroutineDispatchers): CoroutineScope =
        CoroutineScope(dispatchers.io + SupervisorJob())

    /** Shows the server-downtime notice at most once per interval. */
    @Provides
    @Singleton
    fun provideGlobalErrorHandler(@Named("Dispatchers") dispatchers: CoroutineDispatchers): GlobalErrorHandler =
        GlobalErrorHandlerImpl(dispatchers, AppConfig.thirtyMinutesMillis)

    @Provides
    @Singleton
    @Named("AppConfigFile")
    fun provideCacheFile(@Named("Dispatchers") dispatchers: CoroutineDispatchers): CacheFile =
        CacheFile("app_config.json", dispatchers.io)

    /** Refetch after 30 minutes; the stored config counts as old after a day (3 hours for sensitive values). */
    @Provides
    @Singleton
    fun provideConfigRepositoryProperties(): ConfigRepositoryProperties =
        ConfigRepositoryProperties(
            fetchInterval = AppConfig.thirtyMinutesMillis,
            maxAge = AppConfig.oneDayMillis,
            maxSensitiveAge = AppConfig.threeHoursMillis
        )

    @Provides
    @Singleton
    @Named("ThumbnailCacheFile")
    fun provideThumbnailCacheFile(@Named("Dispatchers") dispatchers: CoroutineDispatchers): CacheFile =
        CacheFile("thumbnails.json", dispatchers.io)
}
