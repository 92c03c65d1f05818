/*
 * Dagger factory for MediaPagination, whose only dependency is a map from String keys to lists of
 * Media. get() fetches that map from the provider and hands it to newInstance, which calls the
 * constructor.
 */
package com.dorderio.app.domain;

import com.dorderio.app.model.Media;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import java.util.List;
import java.util.Map;

@DaggerGenerated
@QualifierMetadata
@ScopeMetadata("dagger.hilt.android.scopes.FragmentScoped")
public final class MediaPagination_Factory implements Factory<MediaPagination> {
  public final Provider<Map<String, List<Media>>> mediaMapProvider;

  public MediaPagination_Factory(Provider<Map<String, List<Media>>> mediaMapProvider) {
    this.mediaMapProvider = mediaMapProvider;
  }

  /**
   * Nothing is cached here: every call reads the provider again and returns a fresh
   * MediaPagination, even though the scope metadata names the fragment scope.
   */
  @Override
  public MediaPagination get() {
    return newInstance(mediaMapProvider.get());
  }

  public static MediaPagination_Factory create(Provider<Map<String, List<Media>>> mediaMapProvider) {
    return new MediaPagination_Factory(mediaMapProvider);
  }

  /**
   * Usable without providers when a caller already holds the map.
   */
  public static MediaPagination newInstance(Map<String, List<Media>> mediaMap) {
    return new MediaPagination(mediaMap);
  }
}
