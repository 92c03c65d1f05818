package com.dorderio.app.fragments.library;

import e8.e_2;

import q7.c_2;

/**
 * Injector entry point that lets Hilt fill the injected fields of BrandKitFields.
 */
@c8.a_2(
        topLevelClass = BrandKitFields.class
)
@e_2
@o7.e_2(c_2.class)
public interface BrandKitFieldsInjector {
  void inject(BrandKitFields brandKitFields);
}
