/*
 * Has no members, and its private constructor blocks instantiation from outside the class.
 */
package coil3.network.ktor3;

public final class g_2 {
    private g_2() {
    }
}
