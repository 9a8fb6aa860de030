/*
 * Keeps a space id and a post id in a Bundle under private keys; withSpaceId and withPostId return
 * the same bundle for chaining.
 */
@file:JvmName("BundleKt")

package com.syrino.android.extensions

import android.os.Bundle

private const val KEY_SPACE_ID = "Key::space_id"
private const val KEY_POST_ID = "Key::post_id"

fun Bundle.withSpaceId(spaceId: Long): Bundle = apply { putLong(KEY_SPACE_ID, spaceId) }

fun Bundle.withPostId(postId: Long): Bundle = apply { putLong(KEY_POST_ID, postId) }

/**
 * The key is checked first because getLong gives 0 when the key is absent.
 */
fun Bundle?.hasSpaceId(spaceId: Long): Boolean = this != null && containsKey(KEY_SPACE_ID) && getLong(KEY_SPACE_ID) == spaceId

fun Bundle?.toDebugString(): String =
    this?.keySet()?.joinToString(", ", "{", "}") { "$it=${@Suppress("DEPRECATION") get(it)}" } ?: "null"
