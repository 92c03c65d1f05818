package com.dorderio.app.fragments.tour;

import com.dorderio.app.network.ApiResult;

import kotlin.jvm.functions.Function1;

/**
 * Hands the API result to the captured category and always returns TRUE.
 */
public final class BrandKitCategoryCompleteFunction implements Function1 {
  public final BrandKitCompanyCategory category;

  public BrandKitCategoryCompleteFunction(BrandKitCompanyCategory category) {
    this.category = category;
  }

  @Override
  public final Object invoke(Object value) {
    BrandKitCompanyCategory.onCategoryResult(category, (ApiResult) value);
    return Boolean.TRUE;
  }
}
