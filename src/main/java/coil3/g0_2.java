/*
 * Implements f0_2.a_2 by passing the Context straight to h0_2.a and returning its u_2.
 */
package coil3;

import android.content.Context;

public final class g0_2 implements f0_2.a_2 {
    public g0_2() {
    }

    @Override
    public final u_2 a(Context context) {
        return h0_2.a(context);
    }

    public g0_2(int i) {
    }
}
