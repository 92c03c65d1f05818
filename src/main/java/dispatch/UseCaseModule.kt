package dispatch

import com.dorderio.app.domain.GetUpdatedLicensesUseCase
import com.dorderio.app.domain.MediaPagination
import com.dorderio.app.domain.UpdateDataAgeUseCase
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Media
import com.dorderio.core.base.AppHooks
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.components.FragmentComponent
import dagger.hilt.android.scopes.FragmentScoped

/** The use cases a fragment's lists share, one set per fragment. */
@Module
@InstallIn(FragmentComponent::class)
class UseCaseModule {

    @Provides
    @FragmentScoped
    fun provideUpdateDataAgeUseCase(appHooks: AppHooks): UpdateDataAgeUseCase =
        UpdateDataAgeUseCase(appHooks.recyclerCache)

    /** Pages are kept in the shared media cache, whose lists the pagination appends to. */
    @Suppress("UNCHECKED_CAST")
    @Provides
    @FragmentScoped
    fun provideMediaPagination(cache: Cache): MediaPagination =
        MediaPagination(cache.mediaByKey as MutableMap<String, MutableList<Media>>)

    @Provides
    @FragmentScoped
    fun provideUpdatedLicensesUseCase(cache: Cache): GetUpdatedLicensesUseCase =
        GetUpdatedLicensesUseCase(cache.licensedAssets)
}
