package com.dorderio.app.fragments.template;

import com.dorderio.app.model.FormatsRepository;
import com.dorderio.app.model.VersionedEndpointsRepository;

import dagger.internal.InjectedFieldSignature;
import dagger.internal.e_2;

import hb.c_2;

@e_2
@dagger.internal.v_2
public final class TemplatesMembersInjector implements m7.g_2<Templates> {
  /**
   * Both providers are queried on every injectMembers call, and neither value is cached here.
   */
  public final c_2<VersionedEndpointsRepository> versionedEndpointsRepositoryProvider;

  public final c_2<FormatsRepository> formatsRepositoryProvider;

  public TemplatesMembersInjector(
      c_2<VersionedEndpointsRepository> versionedEndpointsRepositoryProvider,
      c_2<FormatsRepository> formatsRepositoryProvider) {
    this.versionedEndpointsRepositoryProvider = versionedEndpointsRepositoryProvider;
    this.formatsRepositoryProvider = formatsRepositoryProvider;
  }

  /**
   * Factory that mirrors the constructor and exposes the result only as the generic
   * members-injector type.
   */
  public static m7.g_2<Templates> create(
      c_2<VersionedEndpointsRepository> versionedEndpointsRepositoryProvider,
      c_2<FormatsRepository> formatsRepositoryProvider) {
    return new TemplatesMembersInjector(versionedEndpointsRepositoryProvider, formatsRepositoryProvider);
  }

  /**
   * Injection order is versioned endpoints first, then formats. Each field is assigned
   * independently, so neither value depends on the other.
   */
  @Override
  public void injectMembers(Templates instance) {
    injectVersionedEndpointsRepository(instance, versionedEndpointsRepositoryProvider.get());
    injectFormatsRepository(instance, formatsRepositoryProvider.get());
  }

  /**
   * The string must match the field's fully qualified name, so keep it in step with any rename.
   */
  @InjectedFieldSignature("com.dorderio.app.fragments.template.Templates.formatsRepository")
  public static void injectFormatsRepository(Templates instance, FormatsRepository formatsRepository) {
    instance.formatsRepository = formatsRepository;
  }

  /**
   * This is a static setter, so the field can be written without an injector instance.
   */
  @InjectedFieldSignature("com.dorderio.app.fragments.template.Templates.versionedEndpointsRepository")
  public static void injectVersionedEndpointsRepository(Templates instance,
      VersionedEndpointsRepository versionedEndpointsRepository) {
    instance.versionedEndpointsRepository = versionedEndpointsRepository;
  }
}
