package com.syrino.android.presenters.callbacks;

/** Answers three values with a result of type R. */
@FunctionalInterface
public interface MNTriResponder<R, A, B, C>
{
    R accept(A first, B second, C third);
}
