@file:JvmName("AnyKt")

package com.syrino.android.extensions

/**
 * True when the value equals one of [values]. The receiver form is for values (numbers, text), so
 * that inside any other object the call with the value first means the plain form below.
 */
@JvmName("isEqualAnyOf")
fun <T : Comparable<T>> T.isEqualAny(vararg values: T): Boolean = values.contains(this)

fun <T> isEqualAny(value: T, vararg values: T): Boolean = values.contains(value)

/** [ifTrue] when this is true, else [ifFalse]. */
@JvmName("iffOf")
fun <T> Boolean.iff(ifTrue: T, ifFalse: T): T = if (this) ifTrue else ifFalse

fun <T> iff(condition: Boolean, ifTrue: T, ifFalse: T): T = if (condition) ifTrue else ifFalse

fun Any?.isNotNull(): Boolean = this != null

fun Double.isApproxZero(): Boolean = kotlin.math.abs(this) < 1e-6

/** Replaces the whole content of the list with [items]. */
fun <T> MutableList<T>.setAll(items: Collection<T>)
{
    clear()
    addAll(items)
}

fun Collection<*>.toDebugString(): String = joinToString(", ", "[", "]")
