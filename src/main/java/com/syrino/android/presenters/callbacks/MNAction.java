package com.syrino.android.presenters.callbacks;

/** A callback with no value. */
@FunctionalInterface
public interface MNAction
{
    void run();
}
