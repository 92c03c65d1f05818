/*
 * Carries the full state of a layer-preparation attempt. When it receives a Throwable, it passes
 * that state and the error to logDesignFailureAndRetry and returns its result. The nine captured
 * values are fixed at construction and handed over in the constructor's order every time, with the
 * Throwable always last.
 */
package com.dorderio.app.activity.main;

import java.util.List;

import kotlin.jvm.functions.Function1;

public final class PrepareLayersErrorHandler implements Function1 {
    public final long $perfTime;
    public final String $oid;
    public final int $parentPageIndex;
    public final String $parentSuffix;
    public final List $primaryLayers;
    public final boolean $simple;
    /**
     * The array reference is stored as given, not copied, so later changes to the caller's array
     * are seen when invoke runs.
     */
    public final Integer[] $indices;
    public final String $title;
    /**
     * This callback is only passed on; it is not called here.
     */
    public final Function1 $withPrimaryLayers;
    
    public PrepareLayersErrorHandler(String title, String oid, long perfTime, Integer[] indices, String parentSuffix, int parentPageIndex, List primaryLayers, boolean simple, Function1 withPrimaryLayers) {
        this.$title = title;
        this.$oid = oid;
        this.$perfTime = perfTime;
        this.$indices = indices;
        this.$parentSuffix = parentSuffix;
        this.$parentPageIndex = parentPageIndex;
        this.$primaryLayers = primaryLayers;
        this.$simple = simple;
        this.$withPrimaryLayers = withPrimaryLayers;
    }
    
    @Override
    public final Object invoke(Object it) {
        return DesignEditorActivity$Companion$prepareLayers$2$1.logDesignFailureAndRetry(this.$title, this.$oid, this.$perfTime, this.$indices, this.$parentSuffix, this.$parentPageIndex, this.$primaryLayers, this.$simple, this.$withPrimaryLayers, (Throwable) it);
    }
}
