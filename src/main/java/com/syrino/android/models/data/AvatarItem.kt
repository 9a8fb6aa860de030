package com.syrino.android.models.data

/**
 * One avatar of an avatar row: its image URL and border style.
 */
class AvatarItem(val url: String, val borderStyle: Int)
