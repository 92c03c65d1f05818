/*
 * Forwards a Boolean into the view model: invoke casts its argument to Boolean, calls
 * LogoAiMainViewModel.setInclude with it and returns Unit.INSTANCE, whatever setInclude returns.
 */
package com.dorderio.multiplatform.feature.logoAi.view;

import com.dorderio.multiplatform.feature.logoAi.vm.LogoAiMainViewModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class LogoAiToggleHandler implements Function1 {
    public final LogoAiMainViewModel viewModel;

    public LogoAiToggleHandler(LogoAiMainViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public final Object invoke(Object include) {
        this.viewModel.setInclude((Boolean) include);
        return Unit.INSTANCE;
    }
}
