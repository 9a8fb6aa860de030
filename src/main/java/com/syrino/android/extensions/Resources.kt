/*
 * Reads dimensions, colours and drawables through the application context from
 * MBApplication.getContext, so these calls work only after MBApplication.onCreate has stored it.
 */
@file:JvmName("ResourcesKt")

package com.syrino.android.extensions

import android.graphics.drawable.Drawable
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import com.syrino.android.contexts.MBApplication

/** The dimension resource in whole pixels. */
fun getDp(@DimenRes res: Int): Int = MBApplication.getContext().resources.getDimensionPixelSize(res)

/**
 * getDimensionPixelSize rounds to the nearest pixel and keeps a non-zero size at least one pixel:
 * 2.6px gives 3, and 0.4px gives 1.
 */
@JvmName("getDpOf")
fun @receiver:DimenRes Int.getDp(): Int = getDp(this)

/**
 * Property form of getDp, named dpOf for Java.
 */
@get:JvmName("dpOf")
val @receiver:DimenRes Int.dp: Int
    get() = getDp(this)

/** The dimension resource in pixels, rounded down. */
fun getDimen(@DimenRes res: Int): Int = MBApplication.getContext().resources.getDimensionPixelOffset(res)

/**
 * Unrounded pixels, for example 2.6.
 */
val @receiver:DimenRes Int.dimen: Float
    get() = MBApplication.getContext().resources.getDimension(this)

fun getColor(@ColorRes res: Int): Int = ContextCompat.getColor(MBApplication.getContext(), res)

fun getDrawable(@DrawableRes res: Int): Drawable? = ContextCompat.getDrawable(MBApplication.getContext(), res)
