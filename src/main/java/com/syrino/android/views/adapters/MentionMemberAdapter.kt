/*
 * Runs server searches for members matching an @mention query, shows up to ten hits with avatar
 * and name, and on a tap passes a MemberMention to the selection handler. Each reply is checked
 * against the latest query, so only the newest search updates the list and notifies the result
 * handler. Queries that came back empty are remembered, so callers can use predictablyEmptyResult
 * to skip searches that could only narrow them.
 */
package com.syrino.android.views.adapters

import android.os.Parcel
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.linkedin.android.spyglass.mentions.Mentionable
import com.syrino.android.R
import com.syrino.android.models.json.data.MemberData
import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.network.NetworkPresenter
import com.syrino.android.presenters.utils.SubscriptionHandler
import com.syrino.android.views.ui.AsyncCircularImageView
import timber.log.Timber

/**
 * Members matching an @mention query, searched on the server; a tap hands the member back as a
 * mention. Queries that extend one with no results are known to be empty without asking.
 */
class MentionMemberAdapter(private val handler: SubscriptionHandler) : RecyclerView.Adapter<MentionMemberAdapter.MemberViewHolder>()
{
    companion object
    {
        private const val RESULT_LIMIT = 10
    }

    private var members: List<MemberData> = emptyList()
    /**
     * Grows for the adapter's lifetime; nothing removes entries.
     */
    private val emptyQueries = mutableSetOf<String>()
    private var currentQuery = ""
    private var onSearchResult: MNConsumer<List<MemberData>>? = null
    private var onResultSelected: MNConsumer<Mentionable>? = null

    fun setOnSearchResultHandler(handler: MNConsumer<List<MemberData>>)
    {
        onSearchResult = handler
    }

    fun setOnResultSelectedHandler(handler: MNConsumer<Mentionable>)
    {
        onResultSelected = handler
    }

    /**
     * Case-insensitive prefix test: after "jo" returns nothing, "Jon" and "JOE" are predicted
     * empty, while "j" is not.
     */
    fun predictablyEmptyResult(query: String): Boolean = emptyQueries.any { query.startsWith(it, ignoreCase = true) }

    fun beginSearch(query: String)
    {
        // Set before the request, so a reply to an earlier query can be recognised as stale.
        currentQuery = query
        // Asks for page 1 only. A failed search is logged and leaves the current list as it was.
        NetworkPresenter.searchMembers(handler, query, 1, RESULT_LIMIT,
            { data -> onSearchFinished(query, data.items) },
            { Timber.w("Member search failed: ${it.message}") })
    }

    private fun onSearchFinished(query: String, results: List<MemberData>)
    {
        // Recorded before the staleness check, so an empty reply to an old query still feeds
        // predictablyEmptyResult.
        if (results.isEmpty()) emptyQueries.add(query)
        // A reply to an older query is dropped; only the latest one is shown.
        if (query != currentQuery) return
        members = results
        notifyDataSetChanged()
        MNCallback.safeInvoke(onSearchResult, results)
    }

    override fun getItemCount() = members.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MemberViewHolder =
        MemberViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_mention_member, parent, false))

    override fun onBindViewHolder(holder: MemberViewHolder, position: Int)
    {
        val member = members[position]
        holder.avatar.load(member.avatarUrl)
        holder.name.text = member.name
        holder.itemView.setOnClickListener { MNCallback.safeInvoke(onResultSelected, MemberMention(member.id, member.name)) }
    }

    class MemberViewHolder(view: View) : RecyclerView.ViewHolder(view)
    {
        val avatar: AsyncCircularImageView = view.findViewById(R.id.avatar_image)
        val name: TextView = view.findViewById(R.id.name_textview)
    }

    /**
     * A member inserted into the text: the full name, cut down to the first name, then removed,
     * by successive deletes.
     */
    class MemberMention(val memberId: Long, val name: String) : Mentionable
    {
        override fun getTextForDisplayMode(mode: Mentionable.MentionDisplayMode): String = when (mode)
        {
            Mentionable.MentionDisplayMode.FULL -> name
            // Takes the text before the first space: "Ada Lovelace" becomes "Ada", and a name with
            // no space stays whole.
            Mentionable.MentionDisplayMode.PARTIAL -> name.substringBefore(' ')
            Mentionable.MentionDisplayMode.NONE -> ""
        }

        override fun getDeleteStyle() = Mentionable.MentionDeleteStyle.PARTIAL_NAME_DELETE

        override fun getSuggestibleId() = memberId.toInt()

        override fun getSuggestiblePrimaryText() = name

        override fun describeContents() = 0

        override fun writeToParcel(dest: Parcel, flags: Int)
        {
            // Written as a long followed by a string, so anything that reads this parcel must read
            // them in that order.
            dest.writeLong(memberId)
            dest.writeString(name)
        }
    }
}
