/*
 * Fills two fields of a Templates instance, versionedEndpointsRepository and formatsRepository,
 * from the two providers it is built with. create and the constructor only store the providers.
 * injectMembers fetches one value from each provider per call and assigns it through the static
 * inject methods. Either static method can also be called alone to set a single field.
 */
package com.dorderio.app.fragments.template;

import com.dorderio.app.model.FormatsRepository;
import com.dorderio.app.model.VersionedEndpointsRepository;

import dagger.internal.InjectedFieldSignature;
import dagger.internal.DaggerGenerated;

import javax.inject.Provider;

@DaggerGenerated
@dagger.internal.QualifierMetadata
public final class TemplatesMembersInjector implements dagger.MembersInjector<Templates> {
  public final Provider<VersionedEndpointsRepository> versionedEndpointsRepositoryProvider;

  public final Provider<FormatsRepository> formatsRepositoryProvider;

  public TemplatesMembersInjector(
      Provider<VersionedEndpointsRepository> versionedEndpointsRepositoryProvider,
      Provider<FormatsRepository> formatsRepositoryProvider) {
    this.versionedEndpointsRepositoryProvider = versionedEndpointsRepositoryProvider;
    this.formatsRepositoryProvider = formatsRepositoryProvider;
  }

  public static dagger.MembersInjector<Templates> create(
      Provider<VersionedEndpointsRepository> versionedEndpointsRepositoryProvider,
      Provider<FormatsRepository> formatsRepositoryProvider) {
    return new TemplatesMembersInjector(versionedEndpointsRepositoryProvider, formatsRepositoryProvider);
  }

  @Override
  public void injectMembers(Templates instance) {
    // Endpoints are set before formats. If the first provider throws, the formats field is left
    // unset.
    injectVersionedEndpointsRepository(instance, versionedEndpointsRepositoryProvider.get());
    injectFormatsRepository(instance, formatsRepositoryProvider.get());
  }

  @InjectedFieldSignature("com.dorderio.app.fragments.template.Templates.formatsRepository")
  public static void injectFormatsRepository(Templates instance, FormatsRepository formatsRepository) {
    // Direct assignment with no null check; a null from the provider is stored as is.
    instance.formatsRepository = formatsRepository;
  }

  @InjectedFieldSignature("com.dorderio.app.fragments.template.Templates.versionedEndpointsRepository")
  public static void injectVersionedEndpointsRepository(Templates instance,
      VersionedEndpointsRepository versionedEndpointsRepository) {
    // Direct assignment with no null check.
    instance.versionedEndpointsRepository = versionedEndpointsRepository;
  }
}
