/*
 * Turns an action over a Fragment and a String into a Function2 over a Context and a String. The
 * fragment stored at construction is supplied as the first argument.
 */
package com.dorderio.core.util;

public final class FragmentStringActionB implements kotlin.jvm.functions.Function2 {
    public final kotlin.jvm.functions.Function2 action;
    public final androidx.fragment.app.Fragment fragment;

    public FragmentStringActionB(kotlin.jvm.functions.Function2 action, androidx.fragment.app.Fragment fragment) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // A non-Context first argument fails this cast, even though the context goes no further.
        android.content.Context ctx = (android.content.Context) obj;
        java.lang.String id = (java.lang.String) obj2;
        kotlin.jvm.functions.Function2 a = this.action;
        androidx.fragment.app.Fragment afpf = this.fragment;
        // The String passes through unchanged, so invoke(ctx, "a") becomes action(fragment, "a").
        a.invoke(afpf, id);
        return kotlin.Unit.INSTANCE;
    }
}
