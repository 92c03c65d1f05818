package com.dorderio.app.fragments.tour;

import android.view.View;

import kotlin.jvm.functions.Function1;

/**
 * Error handler of the category's save: hides the captured screen's progress (the result itself
 * is not used) and always returns TRUE.
 */
public final class BrandKitCategoryCompleteFunction implements Function1 {
  public final BrandKitCompanyCategory category;

  public BrandKitCategoryCompleteFunction(BrandKitCompanyCategory category) {
    this.category = category;
  }

  @Override
  public final Object invoke(Object value) {
    category.setMainProgressVisibility(View.GONE);
    return Boolean.TRUE;
  }
}
