package com.syrino.android.views.populators

import com.syrino.android.views.component.BaseComponent
import com.syrino.android.views.fragments.component.FullComponentFragment

/**
 * Puts a screen's title header in its top bar.
 */
object TopBarPopulator
{
    @JvmStatic
    fun populate(header: BaseComponent<*, *>, fragment: FullComponentFragment)
    {
        fragment.addHeaderComponent(header)
    }
}
