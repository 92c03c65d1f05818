/*
 * A Dagger factory for QrStateToCreateQrMapper, declared under the view-model scope. create()
 * returns one shared factory held lazily in InstanceHolder. By contrast, get(), newInstance() and
 * provideMapper() each construct a new mapper on every call. The factory itself keeps no mapper
 * between calls.
 */
package com.dorderio.app.viewmodel.qrcode;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@DaggerGenerated
@QualifierMetadata
@ScopeMetadata("dagger.hilt.android.scopes.ViewModelScoped")
public final class QrStateToCreateQrMapperFactory implements Factory {
  @Override
  public Object get() {
    return newInstance();
  }

  public static QrStateToCreateQrMapperFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static QrStateToCreateQrMapper newInstance() {
    return new QrStateToCreateQrMapper();
  }

  public QrStateToCreateQrMapper provideMapper() {
    return new QrStateToCreateQrMapper();
  }

  public static final class InstanceHolder {
    public static final QrStateToCreateQrMapperFactory INSTANCE = new QrStateToCreateQrMapperFactory();

    private InstanceHolder() {
    }

    public static QrStateToCreateQrMapperFactory getInstance() {
      return INSTANCE;
    }
  }
}
