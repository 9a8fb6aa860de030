/*
 * Builds one circular image per model avatar inside a FrameLayout, each size by size pixels, after
 * clearing the stack on every populate. Images added later are drawn on top, so each avatar covers
 * the right half of the one before it.
 */
package com.syrino.android.views.component.content.shared

import android.view.View
import android.widget.FrameLayout
import com.syrino.android.R
import com.syrino.android.extensions.getDp
import com.syrino.android.models.component.content.shared.StackedAvatarModel
import com.syrino.android.views.component.BaseComponent
import com.syrino.android.views.ui.AsyncCircularImageView

/**
 * Lays the model's avatars over each other, each shifted right by half a size.
 */
class StackedAvatarComponent(model: StackedAvatarModel) : BaseComponent<StackedAvatarComponent, StackedAvatarModel>(model)
{
    override fun getLayoutResource() = R.layout.component_stacked_avatar

    override fun onInitializeLayout(view: View) {}

    override fun onRenderLayout() {}

    override fun onPopulateView()
    {
        val stack = rootView.findViewById<FrameLayout>(R.id.avatar_stack)
        stack.removeAllViews()
        val size = model.size
        model.avatars.forEachIndexed { index, avatar ->
            val image = AsyncCircularImageView(rootView.context)
            // Style 1 pads the image by pixel_2dp so that the avatar_ring background shows around
            // it as a ring.
            if (avatar.style == 1)
            {
                val ring = getDp(R.dimen.pixel_2dp)
                image.setPadding(ring, ring, ring, ring)
                image.setBackgroundResource(R.drawable.avatar_ring)
            }
            image.load(avatar.url)
            // The offset is index × size / 2 in integer division. For example, size 40 gives 0,
            // 20, 40, and size 41 gives 0, 20, 41.
            stack.addView(image, FrameLayout.LayoutParams(size, size).apply { leftMargin = index * size / 2 })
        }
    }
}
