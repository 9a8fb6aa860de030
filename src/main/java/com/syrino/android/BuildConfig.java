package com.syrino.android;

/** What a Gradle build would generate for this app: the build's flags. */
public final class BuildConfig
{
    public static final boolean DEBUG = true;
}
