/*
 * Casts both arguments to String and returns CompressedWriteChannelResponse.a of them, in the same
 * order they arrived.
 */
package io.ktor.http.content;

public final class l_2 implements kotlin.jvm.functions.Function2 {
    public l_2() {}

    public l_2(int i) {}

    @Override
    public final Object invoke(final Object first, final Object second) {
        return CompressedWriteChannelResponse.a((String) first, (String) second);
    }
}
