package com.syrino.android.models.data

/**
 * A discovery header with no label and nothing more to show.
 */
class DiscoveryEmpty : BaseDiscovery
{
    override val label: String
        get() = ""
    override val moreLink: String
        get() = ""

    override fun hasMore(): Boolean = false
}
