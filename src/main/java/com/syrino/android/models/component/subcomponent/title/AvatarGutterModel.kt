/*
 * Holds the avatar list for a title gutter. Each setter turns plain URLs into AvatarItem entries
 * that share one border style, and returns the model so calls chain.
 */
package com.syrino.android.models.component.subcomponent.title

import com.syrino.android.models.data.AvatarItem

class AvatarGutterModel : BaseGutterModel<AvatarGutterModel>()
{
    var avatars : List<AvatarItem> = ArrayList()

    fun setAvatars(avatarUrls : List<String>, borderStyle: Int = 0) : AvatarGutterModel
    {
        // Replaces the whole list rather than appending, so an empty input leaves no avatars.
        avatars = avatarUrls.map { AvatarItem(it, borderStyle) }

        return this
    }

    fun setSingleAvatar(avatarUrl : String) : AvatarGutterModel
    {
        return setAvatars(listOf(avatarUrl))
    }

    fun setAvatarsWhiteBorders(avatarUrls : List<String>) : AvatarGutterModel
    {
        return setAvatars(avatarUrls, 1)
    }
}
