package coil3.network;

public final class e_2 {
    static {
        // Reading the companion loads its class.
        f_2.a_2 companion = f_2.a;
    }

    /**
     * Always returns true, whatever state the companion holds.
     */
    public static boolean a() {
        return true;
    }
}
