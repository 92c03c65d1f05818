// Stand-in for Maoni's form handler contract (org.rm3l:maoni-common, not served here).
package org.rm3l.maoni.common.contract;

import android.os.Bundle;
import android.view.View;

import org.rm3l.maoni.common.model.Feedback;

public interface Handler {
    /** Called once the form's views exist. */
    void onViewCreated(View view, Bundle savedInstanceState);

    /** Returns whether the form may be submitted. */
    boolean validateForm(View rootView);

    /** Returns whether the form may close. */
    boolean onSubmit(Feedback feedback);

    /** Called when the form is closed without being submitted. */
    void onDismiss();
}
