/*
 * Hilt bindings for process-wide singletons: the API client, built from the app context, the
 * shared dispatchers and the global error handler, and the config repository, built on that
 * client, the app_config.json cache file, the timing properties and the general preferences. The
 * named qualifiers must match those on the providers in DependencyModule and NetworkModule, or
 * Hilt cannot build the graph.
 */
package app.dispatch

import android.content.Context
import android.content.SharedPreferences
import com.dorderio.app.network.ApiImpl
import com.dorderio.app.network.ApiService
import com.dorderio.app.network.ConfigRepository
import com.dorderio.app.network.ConfigRepositoryImpl
import com.dorderio.app.network.ConfigRepositoryProperties
import com.dorderio.app.network.model.CacheFile
import com.dorderio.app.ui.GlobalErrorHandler
import com.dorderio.core.base.Preferences
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Named
import javax.inject.Singleton

/** The backend client, the config repository and the app's default preferences. */
@Module
@InstallIn(SingletonComponent::class)
class CoreModule {

    /**
     * One ApiImpl serves the whole process; every binding that asks for ApiService, the config
     * repository below included, gets this instance.
     */
    @Provides
    @Singleton
    fun provideApiClient(
        @ApplicationContext context: Context,
        @Named("Dispatchers") dispatchers: CoroutineDispatchers,
        globalErrorHandler: GlobalErrorHandler
    ): ApiService = ApiImpl(context, dispatchers, globalErrorHandler)

    /**
     * The constructor takes dispatchers before properties, unlike this method's parameter order,
     * so keep the two lists aligned when editing.
     */
    @Provides
    @Singleton
    fun provideConfigRepository(
        @Named("AppConfigFile") configFile: CacheFile,
        api: ApiService,
        properties: ConfigRepositoryProperties,
        @Named("Dispatchers") dispatchers: CoroutineDispatchers,
        @Named("GeneralSharedPreferences") prefs: SharedPreferences
    ): ConfigRepository = ConfigRepositoryImpl(configFile, api, dispatchers, properties, prefs)

    /** The same default preferences the rest of the app reads through getDefault(). */
    @Provides
    @Singleton
    @Named("GeneralSharedPreferences")
    fun provideSharedPreferences(@ApplicationContext context: Context): SharedPreferences =
        Preferences.getOrCreatePreferences(context)
}
