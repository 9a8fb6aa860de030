/*
 * Collects avatars in the order they are added, each with a style int, plus one shared size. The
 * size is read through getDp from a dimension resource, starting at the 40dp one.
 */
package com.syrino.android.models.component.content.shared

import androidx.annotation.DimenRes
import com.syrino.android.R
import com.syrino.android.extensions.getDp
import com.syrino.android.models.component.BaseComponentModel

/**
 * Round avatars drawn overlapping, each with a style (1 draws it ringed).
 */
class StackedAvatarModel : BaseComponentModel<StackedAvatarModel>()
{
    class Avatar(val url: String, val style: Int)

    /**
     * Keeps the order of addAvatar calls and allows duplicates.
     */
    val avatars = mutableListOf<Avatar>()
    var size = getDp(R.dimen.pixel_40dp)
        private set

    fun addAvatar(url: String, style: Int): StackedAvatarModel
    {
        avatars.add(Avatar(url, style))
        return this
    }

    fun setSize(@DimenRes res: Int): StackedAvatarModel
    {
        size = getDp(res)
        return this
    }
}
