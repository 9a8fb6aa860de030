package com.syrino.android.presenters.callbacks

/** A value that may be absent, for callbacks whose value type can't be null. */
class MNOptional<T>(val value: T?)
