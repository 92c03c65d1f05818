/*
 * Fills the three repository fields of a DesignEditorActivity from providers. The constructor or
 * create stores one Provider per field. injectMembers then asks each provider for a value and
 * hands it to the matching static setter, which assigns the activity's field directly. The static
 * setters can also be called on their own with a ready value. Because the fields are assigned from
 * this class, they must be visible within this package.
 */
package com.dorderio.app.activity.main;

import com.dorderio.app.network.ConfigRepository;
import com.dorderio.app.network.Repository;
import com.dorderio.app.network.UserRepository;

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
public final class DesignEditorActivityInjector implements MembersInjector<DesignEditorActivity> {
  // Providers are stored as given with no null check, so a null provider fails only when
  // injectMembers calls get on it.
  public final Provider<Repository> repositoryProvider;

  public final Provider<ConfigRepository> configRepositoryProvider;

  public final Provider<UserRepository> userRepositoryProvider;

  public DesignEditorActivityInjector(Provider<Repository> repositoryProvider,
      Provider<ConfigRepository> configRepositoryProvider,
      Provider<UserRepository> userRepositoryProvider) {
    this.repositoryProvider = repositoryProvider;
    this.configRepositoryProvider = configRepositoryProvider;
    this.userRepositoryProvider = userRepositoryProvider;
  }

  public static MembersInjector<DesignEditorActivity> create(
      Provider<Repository> repositoryProvider, Provider<ConfigRepository> configRepositoryProvider,
      Provider<UserRepository> userRepositoryProvider) {
    return new DesignEditorActivityInjector(repositoryProvider, configRepositoryProvider, userRepositoryProvider);
  }

  @Override
  public void injectMembers(DesignEditorActivity instance) {
    // Each provider is asked once per injectMembers call, in repository, config, user order. If
    // one get throws, the later fields stay unset for that activity.
    injectRepository(instance, repositoryProvider.get());
    injectConfigRepository(instance, configRepositoryProvider.get());
    injectUserRepository(instance, userRepositoryProvider.get());
  }

  @InjectedFieldSignature("com.dorderio.app.activity.main.DesignEditorActivity.repository")
  public static void injectRepository(DesignEditorActivity instance, Repository repository) {
    instance.repository = repository;
  }

  @InjectedFieldSignature("com.dorderio.app.activity.main.DesignEditorActivity.configRepository")
  public static void injectConfigRepository(DesignEditorActivity instance,
      ConfigRepository configRepository) {
    instance.configRepository = configRepository;
  }

  @InjectedFieldSignature("com.dorderio.app.activity.main.DesignEditorActivity.userRepository")
  public static void injectUserRepository(DesignEditorActivity instance,
      UserRepository userRepository) {
    instance.userRepository = userRepository;
  }
}
