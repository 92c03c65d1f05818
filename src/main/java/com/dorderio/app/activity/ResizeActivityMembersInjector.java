package com.dorderio.app.activity;

import com.dorderio.app.model.FormatsRepository;
import com.dorderio.app.model.SizeRepository;

import dagger.internal.InjectedFieldSignature;
import dagger.internal.e_2;
import dagger.internal.v_2;

import hb.c_2;

import m7.g_2;

/**
 * Sets the resize activity's repository fields from providers.
 */
@e_2
@v_2
public final class ResizeActivityMembersInjector implements g_2<ResizeActivity> {
  /**
   * A fresh get is made on each injection, so scope depends on the provider.
   */
  public final c_2<FormatsRepository> formatsRepositoryProvider;

  public final c_2<SizeRepository> sizeRepositoryProvider;

  public ResizeActivityMembersInjector(c_2<FormatsRepository> formatsRepositoryProvider,
      c_2<SizeRepository> sizeRepositoryProvider) {
    this.formatsRepositoryProvider = formatsRepositoryProvider;
    this.sizeRepositoryProvider = sizeRepositoryProvider;
  }

  /**
   * Factory equivalent to the constructor, for generated component code.
   */
  public static g_2<ResizeActivity> create(c_2<FormatsRepository> formatsRepositoryProvider,
      c_2<SizeRepository> sizeRepositoryProvider) {
    return new ResizeActivityMembersInjector(formatsRepositoryProvider, sizeRepositoryProvider);
  }

  /**
   * The annotation names the target field; renaming the field requires updating it.
   */
  @InjectedFieldSignature("com.dorderio.app.activity.ResizeActivity.formatsRepository")
  public static void injectFormatsRepository(ResizeActivity instance,
      FormatsRepository formatsRepository) {
    instance.formatsRepository = formatsRepository;
  }

  /**
   * The annotation names the target field; renaming the field requires updating it.
   */
  @InjectedFieldSignature("com.dorderio.app.activity.ResizeActivity.sizeRepository")
  public static void injectSizeRepository(ResizeActivity instance, SizeRepository sizeRepository) {
    instance.sizeRepository = sizeRepository;
  }

  /**
   * Injects the formats repository first, then the size repository; each provider is queried once
   * per call.
   */
  @Override
  public void injectMembers(ResizeActivity instance) {
    injectFormatsRepository(instance, formatsRepositoryProvider.get());
    injectSizeRepository(instance, sizeRepositoryProvider.get());
  }
}
