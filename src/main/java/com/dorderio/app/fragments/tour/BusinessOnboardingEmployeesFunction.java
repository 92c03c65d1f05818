package com.dorderio.app.fragments.tour;

import android.view.View;

import kotlin.jvm.functions.Function1;

/**
 * Event listener of the employees screen's save: hides the captured screen's progress (the result
 * itself is not used) and always reports TRUE.
 */
public final class BusinessOnboardingEmployeesFunction implements Function1 {
  public final BusinessOnboardingEmployees employees;

  public BusinessOnboardingEmployeesFunction(BusinessOnboardingEmployees employees) {
    this.employees = employees;
  }

  @Override
  public final Object invoke(Object value) {
    employees.setMainProgressVisibility(View.GONE);
    return Boolean.TRUE;
  }
}
