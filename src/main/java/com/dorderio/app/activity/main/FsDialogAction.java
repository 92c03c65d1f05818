/*
 * Holds what a deferred file-system dialog step needs: the activity, parent oid, page JSON,
 * perfTime, oid and an external File. When invoked as a dialog callback, it does not use the
 * dialog. It calls DesignEditorActivity.showFsDialog with the stored values and returns Unit.
 */
package com.dorderio.app.activity.main;

import android.content.DialogInterface;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public final class FsDialogAction implements Function1 {
    public final DesignEditorActivity $this_showFsDialog;
    public final File $externalFile;
    public final String $oid;
    public final String $parentOid;
    public final JSONObject $pageJson;
    public final long $perfTime;
    
    /**
     * The constructor's parameter order differs from the order showFsDialog takes them (activity,
     * parentOid, pageJson, perfTime, oid, externalFile), so callers must match by name, not
     * position.
     */
    public FsDialogAction(File externalFile, DesignEditorActivity activity, String parentOid, JSONObject pageJson, long perfTime, String oid) {
        this.$externalFile = externalFile;
        this.$this_showFsDialog = activity;
        this.$parentOid = parentOid;
        this.$pageJson = pageJson;
        this.$perfTime = perfTime;
        this.$oid = oid;
    }
    
    @Override
    public final Object invoke(Object o) {
        DialogInterface it = (DialogInterface) o;
        DesignEditorActivity.showFsDialog(this.$this_showFsDialog, this.$parentOid, this.$pageJson, this.$perfTime, this.$oid, this.$externalFile);
        return Unit.INSTANCE;
    }
}
