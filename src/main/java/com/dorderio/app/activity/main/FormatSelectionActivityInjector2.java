/*
 * Supplies a FormatSelectionActivity with its formats, general and size repositories. The
 * constructor or create stores one Provider per repository. injectMembers gets a value from each
 * provider and passes it to the static setter that assigns the matching activity field. The
 * setters write the fields directly, so those fields must be visible within this package, and each
 * setter can be called alone to set one repository.
 */
package com.dorderio.app.activity.main;

import com.dorderio.app.model.FormatsRepository;
import com.dorderio.app.model.SizeRepository;
import com.dorderio.app.network.Repository;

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
public final class FormatSelectionActivityInjector2 implements MembersInjector<FormatSelectionActivity> {
  public final Provider<FormatsRepository> formatsRepositoryProvider;

  public final Provider<Repository> repositoryProvider;

  public final Provider<SizeRepository> sizeRepositoryProvider;

  // Providers are kept as given without checks, so a null one fails with NullPointerException only
  // at injection time.
  public FormatSelectionActivityInjector2(Provider<FormatsRepository> formatsRepositoryProvider,
      Provider<Repository> repositoryProvider, Provider<SizeRepository> sizeRepositoryProvider) {
    this.formatsRepositoryProvider = formatsRepositoryProvider;
    this.repositoryProvider = repositoryProvider;
    this.sizeRepositoryProvider = sizeRepositoryProvider;
  }

  public static MembersInjector<FormatSelectionActivity> create(
      Provider<FormatsRepository> formatsRepositoryProvider,
      Provider<Repository> repositoryProvider, Provider<SizeRepository> sizeRepositoryProvider) {
    return new FormatSelectionActivityInjector2(formatsRepositoryProvider, repositoryProvider, sizeRepositoryProvider);
  }

  @Override
  public void injectMembers(FormatSelectionActivity instance) {
    // Fields are filled in formats, repository, size order. If any provider's get throws, the
    // fields after it stay unset for that activity.
    injectFormatsRepository(instance, formatsRepositoryProvider.get());
    injectRepository(instance, repositoryProvider.get());
    injectSizeRepository(instance, sizeRepositoryProvider.get());
  }

  @InjectedFieldSignature("com.dorderio.app.activity.main.FormatSelectionActivity.formatsRepository")
  public static void injectFormatsRepository(FormatSelectionActivity instance,
      FormatsRepository formatsRepository) {
    instance.formatsRepository = formatsRepository;
  }

  @InjectedFieldSignature("com.dorderio.app.activity.main.FormatSelectionActivity.repository")
  public static void injectRepository(FormatSelectionActivity instance, Repository repository) {
    instance.repository = repository;
  }

  @InjectedFieldSignature("com.dorderio.app.activity.main.FormatSelectionActivity.sizeRepository")
  public static void injectSizeRepository(FormatSelectionActivity instance,
      SizeRepository sizeRepository) {
    instance.sizeRepository = sizeRepository;
  }
}
