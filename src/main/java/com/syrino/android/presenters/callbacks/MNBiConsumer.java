package com.syrino.android.presenters.callbacks;

/** A callback that takes two values. */
@FunctionalInterface
public interface MNBiConsumer<A, B>
{
    void accept(A first, B second);
}
