package com.syrino.android.presenters.callbacks;

/** Produces a result of type T. */
@FunctionalInterface
public interface MNResult<T>
{
    T run();
}
