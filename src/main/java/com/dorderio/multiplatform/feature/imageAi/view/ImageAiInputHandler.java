/*
 * Routes an ArtStyle choice into the view model: invoke casts its argument to ArtStyle, passes it
 * to ImageAiMainViewModel.setArtStyle and returns Unit.INSTANCE; a non-null non-ArtStyle argument
 * throws ClassCastException.
 */
package com.dorderio.multiplatform.feature.imageAi.view;

import com.dorderio.multiplatform.feature.imageAi.vm.ImageAiMainViewModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import app.ai.config.ArtStyle;

public final class ImageAiInputHandler implements Function1 {
    public final ImageAiMainViewModel viewModel;

    public ImageAiInputHandler(ImageAiMainViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public final Object invoke(Object artStyle) {
        this.viewModel.setArtStyle((ArtStyle) artStyle);
        return Unit.INSTANCE;
    }
}
