/*
 * Captures everything one share operation needs (the ExportOptions, host activity, app and format
 * lists, showAll flag, MIME type, title, path, file name, subject and extras) so a later choice of
 * share target can be handled with it. When invoked with the chosen ResolveInfo, it forwards every
 * captured value in constructor order to ExportOptions.onShareAppSelected and returns that call's
 * result.
 */
package com.dorderio.app.fragments;

import android.content.pm.ResolveInfo;

import androidx.fragment.app.FragmentActivity;

import com.dorderio.app.network.Format;

import java.util.List;

import kotlin.jvm.functions.Function1;

public final class ExportResolveInfoFunction implements Function1 {
    public final ExportOptions exportOptions;
    public final FragmentActivity activity;
    public final List appList;
    public final Format[] formats;
    public final List selectedFormats;
    public final boolean showAll;
    public final String mimeType;
    public final String title;
    public final String path;
    public final String fileName;
    public final String subject;
    public final List extras;

    public ExportResolveInfoFunction(ExportOptions exportOptions, FragmentActivity activity, List appList, Format[] formats, List selectedFormats, boolean showAll, String mimeType, String title, String path, String fileName, String subject, List extras) {
        this.exportOptions = exportOptions;
        this.activity = activity;
        this.appList = appList;
        this.formats = formats;
        this.selectedFormats = selectedFormats;
        this.showAll = showAll;
        this.mimeType = mimeType;
        this.title = title;
        this.path = path;
        this.fileName = fileName;
        this.subject = subject;
        this.extras = extras;
    }

    @Override
    public final Object invoke(Object resolveInfo) {
        // The ResolveInfo is appended last; an argument of any other type throws
        // ClassCastException before the handler runs.
        return ExportOptions.onShareAppSelected(this.exportOptions, this.activity, this.appList, this.formats, this.selectedFormats, this.showAll, this.mimeType, this.title, this.path, this.fileName, this.subject, this.extras, (ResolveInfo) resolveInfo);
    }
}
