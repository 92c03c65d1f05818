/*
 * Injects the sizeRepository field of an OrderPrintActivity. The constructor or create captures a
 * Provider, and injectMembers requests one value from it per call. It hands that value to the
 * static injectSizeRepository, which assigns the field directly and can also be used alone with a
 * ready repository.
 */
package com.dorderio.app.activity.main;

import com.dorderio.app.model.SizeRepository;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.QualifierMetadata;

import javax.inject.Provider;

@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class OrderPrintActivitySizeRepositoryInjector implements MembersInjector<OrderPrintActivity> {
  public final Provider<SizeRepository> sizeRepositoryProvider;

  public OrderPrintActivitySizeRepositoryInjector(Provider<SizeRepository> sizeRepositoryProvider) {
    this.sizeRepositoryProvider = sizeRepositoryProvider;
  }

  public static MembersInjector<OrderPrintActivity> create(
      Provider<SizeRepository> sizeRepositoryProvider) {
    return new OrderPrintActivitySizeRepositoryInjector(sizeRepositoryProvider);
  }

  @Override
  public void injectMembers(OrderPrintActivity instance) {
    // If the provider's get throws, the assignment never runs and the field keeps its previous
    // value.
    injectSizeRepository(instance, sizeRepositoryProvider.get());
  }

  @InjectedFieldSignature("com.dorderio.app.activity.main.OrderPrintActivity.sizeRepository")
  public static void injectSizeRepository(OrderPrintActivity instance,
      SizeRepository sizeRepository) {
    instance.sizeRepository = sizeRepository;
  }
}
