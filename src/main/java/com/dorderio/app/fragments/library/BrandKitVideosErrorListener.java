/*
 * MediaPlayer error listener that captures a PlayingVideoViewHolder, the item position and its
 * BrandKitVideo. On an error it forwards these, plus the player and both error codes, to
 * onVideoErrorListener and returns true, marking the error as handled.
 */
package com.dorderio.app.fragments.library;

import android.media.MediaPlayer;

import com.dorderio.app.model.BrandKitVideo;

public final class BrandKitVideosErrorListener implements MediaPlayer.OnErrorListener { public final BrandKitVideos.PlayingVideoViewHolder videos; public final int position; public final BrandKitVideo model; public BrandKitVideosErrorListener(BrandKitVideos.PlayingVideoViewHolder videos, int position, BrandKitVideo model) { this.videos = videos; this.position = position; this.model = model; } @Override public final boolean onError(MediaPlayer mediaPlayer, int i, int i2) { BrandKitVideos.PlayingVideoViewHolder.onVideoErrorListener(this.videos, this.position, this.model, mediaPlayer, i, i2); return true; } }
