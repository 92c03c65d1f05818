package app.dispatch;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import okhttp3.OkHttpClient;

/**
 * Singleton OkHttpClient from CoreModule; get returns Object because Factory is used without a type
 * argument.
 */
@DaggerGenerated
@QualifierMetadata
@ScopeMetadata("javax.inject.Singleton")
public final class OkHttpClientProvider implements Factory {
  public final CoreModule module;

  public OkHttpClientProvider(CoreModule module) {
    this.module = module;
  }

  public static OkHttpClientProvider create(CoreModule module) {
    return new OkHttpClientProvider(module);
  }

  /**
   * Returns the module's client as is, with no Preconditions.checkNotNullFromProvides check.
   */
  public static OkHttpClient provideOkHttpClient(CoreModule instance) {
    return instance.provideOkHttpClient();
  }

  public OkHttpClient getOkHttpClient() {
    return provideOkHttpClient(module);
  }

  @Override
  public Object get() {
    return getOkHttpClient();
  }
}
