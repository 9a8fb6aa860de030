package com.syrino.android.presenters.callbacks;

/** Answers one value with a result of type R. */
@FunctionalInterface
public interface MNResponder<R, T>
{
    R accept(T value);
}
