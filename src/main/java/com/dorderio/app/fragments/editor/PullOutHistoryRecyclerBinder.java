/*
 * Kotlin two-argument function that casts its arguments to Recycler and Picasso RequestCreator and
 * returns the result of PullOutHistory.ViewHolder.loadCoverImage for them.
 */
package com.dorderio.app.fragments.editor;

import com.dorderio.core.base.recycler.Recycler;
import com.squareup.picasso.RequestCreator;

import kotlin.jvm.functions.Function2;

public final class PullOutHistoryRecyclerBinder implements Function2 { public PullOutHistoryRecyclerBinder() {} @Override public final Object invoke(Object obj, Object obj2) { return PullOutHistory.ViewHolder.loadCoverImage((Recycler) obj, (RequestCreator) obj2); } public PullOutHistoryRecyclerBinder(int i) {} }
