/*
 * Dagger members injector that fills ResizeActivity's formatsRepository and sizeRepository fields
 * from two providers. injectMembers takes one value from each provider and hands it to the static
 * inject helpers, which assign the fields directly; the helpers can also be called on their own.
 * Every injectMembers call asks the providers again, so whether instances are shared depends on
 * how the providers are scoped.
 */
package com.dorderio.app.activity;

import com.dorderio.app.model.FormatsRepository;
import com.dorderio.app.model.SizeRepository;

import dagger.internal.InjectedFieldSignature;
import dagger.internal.DaggerGenerated;
import dagger.internal.QualifierMetadata;

import javax.inject.Provider;

import dagger.MembersInjector;

@DaggerGenerated
@QualifierMetadata
public final class ResizeActivityMembersInjector implements MembersInjector<ResizeActivity> {
  public final Provider<FormatsRepository> formatsRepositoryProvider;

  public final Provider<SizeRepository> sizeRepositoryProvider;

  public ResizeActivityMembersInjector(Provider<FormatsRepository> formatsRepositoryProvider,
      Provider<SizeRepository> sizeRepositoryProvider) {
    this.formatsRepositoryProvider = formatsRepositoryProvider;
    this.sizeRepositoryProvider = sizeRepositoryProvider;
  }

  public static MembersInjector<ResizeActivity> create(Provider<FormatsRepository> formatsRepositoryProvider,
      Provider<SizeRepository> sizeRepositoryProvider) {
    return new ResizeActivityMembersInjector(formatsRepositoryProvider, sizeRepositoryProvider);
  }

  @InjectedFieldSignature("com.dorderio.app.activity.ResizeActivity.formatsRepository")
  public static void injectFormatsRepository(ResizeActivity instance,
      FormatsRepository formatsRepository) {
    // Direct assignment requires the field to be accessible from this package.
    instance.formatsRepository = formatsRepository;
  }

  @InjectedFieldSignature("com.dorderio.app.activity.ResizeActivity.sizeRepository")
  public static void injectSizeRepository(ResizeActivity instance, SizeRepository sizeRepository) {
    instance.sizeRepository = sizeRepository;
  }

  @Override
  public void injectMembers(ResizeActivity instance) {
    // The formats repository is set before the size repository; if the first provider throws, the
    // second field stays unset.
    injectFormatsRepository(instance, formatsRepositoryProvider.get());
    injectSizeRepository(instance, sizeRepositoryProvider.get());
  }
}
