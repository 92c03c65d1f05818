/*
 * Base class for DesignEditorActivity that passes the top bar action types to EditorActivity and,
 * once a context is available, injects the activity through DesignEditorInjector a single time.
 */
package com.dorderio.app.activity.main;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import com.dorderio.app.ui.compose.editor.EditorTopBarActionType;

public abstract class Hilt_DesignEditorActivity extends EditorActivity {

  public boolean injected = false;

  public Hilt_DesignEditorActivity(EditorTopBarActionType[] topBarActionTypes) {
    super(topBarActionTypes);
    registerContextListener();
  }

  private void registerContextListener() {
    addOnContextAvailableListener(new OnContextAvailableListener() {
      @Override
      public void onContextAvailable(Context context) {
        inject();
      }
    });
  }

  @Override
  public void inject() {
    if (!injected) {
      // Set before injecting so that a repeated context event, or a direct call, does not inject
      // twice.
      injected = true;
      ((DesignEditorInjector) generatedComponent()).inject((DesignEditorActivity) this);
    }
  }
}
