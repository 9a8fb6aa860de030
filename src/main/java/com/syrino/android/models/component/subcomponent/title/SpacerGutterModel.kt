package com.syrino.android.models.component.subcomponent.title

/**
 * An empty gutter item that only takes room: its width (pixels) plus its margins.
 */
class SpacerGutterModel : BaseGutterModel<SpacerGutterModel>()
{
    var width = 0
        private set

    fun setWidth(px: Int): SpacerGutterModel
    {
        width = px
        return this
    }
}
