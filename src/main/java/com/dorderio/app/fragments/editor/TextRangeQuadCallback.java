/*
 * Kotlin four-argument function that casts its arguments to a CharSequence and three Integers, in
 * that order, and returns the result of PullOutTextEditor.onTextChanged.
 */
package com.dorderio.app.fragments.editor;

import kotlin.jvm.functions.Function4;

public final class TextRangeQuadCallback implements Function4 { public TextRangeQuadCallback() {} @Override public final Object invoke(Object obj, Object obj2, Object obj3, Object obj4) { return PullOutTextEditor.onTextChanged((CharSequence) obj, (Integer) obj2, (Integer) obj3, (Integer) obj4); } public TextRangeQuadCallback(int i) {} }
