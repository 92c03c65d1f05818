/*
 * Routes an ArtStyle choice into the logo view model: invoke casts its argument to ArtStyle, calls
 * LogoAiMainViewModel.setArtStyle with it and returns Unit.INSTANCE; other non-null types throw
 * ClassCastException.
 */
package com.dorderio.multiplatform.feature.logoAi.view;

import com.dorderio.multiplatform.feature.logoAi.vm.LogoAiMainViewModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import app.ai.config.ArtStyle;

public final class LogoAiInputHandler implements Function1 {
    public final LogoAiMainViewModel viewModel;

    public LogoAiInputHandler(LogoAiMainViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public final Object invoke(Object artStyle) {
        this.viewModel.setArtStyle((ArtStyle) artStyle);
        return Unit.INSTANCE;
    }
}
