/*
 * Null-checking wrappers for the three callback shapes, so optional callbacks can be passed
 * straight through; a null callback is skipped silently.
 */
package com.syrino.android.presenters.callbacks;

/** Runs a callback only when it is set. */
public final class MNCallback
{
    private MNCallback() {}

    public static void safeInvoke(MNAction action)
    {
        if (action != null) action.run();
    }

    public static <T> void safeInvoke(MNConsumer<T> consumer, T value)
    {
        if (consumer != null) consumer.accept(value);
    }

    public static <A, B> void safeInvoke(MNBiConsumer<A, B> consumer, A first, B second)
    {
        if (consumer != null) consumer.accept(first, second);
    }
}
