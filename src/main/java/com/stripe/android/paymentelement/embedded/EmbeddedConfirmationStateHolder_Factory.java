/*
 * Builds EmbeddedConfirmationStateHolder objects from a SavedStateHandle and an
 * EmbeddedSelectionHolder resolved through providers, plus a CoroutineScope given at call time. It
 * lacks the Factory interface, so it is reached through
 * EmbeddedConfirmationStateHolderFactory_Impl, whose create supplies the scope.
 */
package com.stripe.android.paymentelement.embedded;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.DaggerGenerated;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineScope;

@DaggerGenerated
@QualifierMetadata
@ScopeMetadata
public final class EmbeddedConfirmationStateHolder_Factory {
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<EmbeddedSelectionHolder> selectionHolderProvider;

  public EmbeddedConfirmationStateHolder_Factory(
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<EmbeddedSelectionHolder> selectionHolderProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.selectionHolderProvider = selectionHolderProvider;
  }

  public EmbeddedConfirmationStateHolder get(CoroutineScope coroutineScope) {
    // The order differs from get's own parameter: the saved state and selection holder are
    // resolved first, and the caller's scope is passed last to match the constructor.
    return newInstance(savedStateHandleProvider.get(), selectionHolderProvider.get(), coroutineScope);
  }

  public static EmbeddedConfirmationStateHolder_Factory create(
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<EmbeddedSelectionHolder> selectionHolderProvider) {
    return new EmbeddedConfirmationStateHolder_Factory(savedStateHandleProvider, selectionHolderProvider);
  }

  /**
   * Usable without providers when all three values are already available.
   */
  public static EmbeddedConfirmationStateHolder newInstance(SavedStateHandle savedStateHandle,
      EmbeddedSelectionHolder selectionHolder, CoroutineScope coroutineScope) {
    return new EmbeddedConfirmationStateHolder(savedStateHandle, selectionHolder, coroutineScope);
  }
}
