package com.syrino.android.models.utils

/** A set of ids. */
class LongArraySet : LinkedHashSet<Long>()
