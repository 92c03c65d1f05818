/*
 * View click listener holding no state; every click passes the clicked view straight to
 * UpgradeCarousel.onImagesClicked.
 */
package com.dorderio.app.fragments;

import android.view.View;

public final class UpgradeCarouselImagesClickListener implements View.OnClickListener {
    public UpgradeCarouselImagesClickListener() {}

    @Override
    public final void onClick(View view) {
        UpgradeCarousel.onImagesClicked(view);
    }

    public UpgradeCarouselImagesClickListener(int i) {}
}
