/*
 * Implements f_2 by calling e_2.a, which loads the f_2 companion, then returning true.
 */
package coil3.network;

public final class d_2 implements f_2 {
    public d_2() {
    }

    @Override
    public final boolean a() {
        e_2.a();
        return true;
    }

    public d_2(int i) {
    }
}
