package com.syrino.android.presenters.callbacks;

/** A callback that takes one value. */
@FunctionalInterface
public interface MNConsumer<T>
{
    void accept(T value);
}
