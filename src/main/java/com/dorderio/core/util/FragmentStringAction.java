/*
 * Adapts an action taking a Fragment and a String into a Function2 taking a Context and a String.
 * The captured fragment is put in place of the first argument.
 */
package com.dorderio.core.util;

public final class FragmentStringAction implements kotlin.jvm.functions.Function2 {
    public final kotlin.jvm.functions.Function2 action;
    public final androidx.fragment.app.Fragment fragment;

    public FragmentStringAction(kotlin.jvm.functions.Function2 action, androidx.fragment.app.Fragment fragment) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // The cast throws ClassCastException for a non-Context value, but ctx itself is never
        // forwarded.
        android.content.Context ctx = (android.content.Context) obj;
        java.lang.String id = (java.lang.String) obj2;
        kotlin.jvm.functions.Function2 a = this.action;
        androidx.fragment.app.Fragment afpf = this.fragment;
        // For example, invoke(someContext, "42") calls action(fragment, "42").
        a.invoke(afpf, id);
        return kotlin.Unit.INSTANCE;
    }
}
