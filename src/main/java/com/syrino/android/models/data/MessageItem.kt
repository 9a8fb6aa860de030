/*
 * Adapts an optional MessageData into a chat list item. When the data is absent, fields fall back
 * to empty text, 0 or a new MemberData. A null data marks a loading placeholder. Otherwise the
 * type is decided once in init, by asking User.current() whether the sender is the current user.
 * isLoading and the try-again flag are view state held only in this object and never taken from
 * the data.
 */
package com.syrino.android.models.data

import androidx.annotation.IntDef
import com.syrino.android.models.json.data.MemberData
import com.syrino.android.models.json.data.MessageData
import com.syrino.android.presenters.time.DateTimeFormat
import com.syrino.android.presenters.time.TimeKeeper

class MessageItem(
    private val data: MessageData?)
{
    private val type: Int
    @set:JvmName("setIsLoading")
    var isLoading: Boolean = false
    private var showTryAgainButton: Boolean = false

    /**
     * Formatted once, at construction. It is empty for placeholders.
     */
    val simpleDate: String = data?.let {
            TimeKeeper.formatISO8601(DateTimeFormat.LOCALIZED_WEEK_MONTH_DAY, it.createdAt)
        } ?: ""

    fun shouldShowTryAgainButton(): Boolean
    {
        return showTryAgainButton
    }

    fun setShowTryAgainButton(showTryAgainButton: Boolean)
    {
        this.showTryAgainButton = showTryAgainButton
    }

    val messageContentType: String
        get() = data?.type ?: ""

    val text: String
        get()
        {
            // Blank HTML text falls through, so image and link messages can show their link
            // instead.
            data?.htmlText?.let { if (it.isNotBlank()) return it }

            // For image messages the link holds the full-size image URL, for link messages the link itself
            if ((isImage || isLink) && data != null)
            {
                val link = data.link
                if (link.isNotBlank())
                    return link
            }

            return ""
        }

    val avatarUrl: String
        get() = data?.user?.avatarUrl ?: ""

    val thumbnailUrl: String
        get() = data?.thumbnailUrl ?: ""

    val link: String
        get() = data?.link ?: ""

    /**
     * Placeholders report 0.
     */
    val id: Long
        get() = data?.id ?: 0

    val memberData: MemberData
        get() = data?.user ?: MemberData()

    val isSelfMessage: Boolean
        get() = type == MessageType.SELF_MESSAGE

    val isOtherMessage: Boolean
        get() = type == MessageType.OTHER_MESSAGE

    val isLoadingPlaceholder: Boolean
        get() = type == MessageType.LOADING_PLACEHOLDER

    val isText: Boolean
        get() = messageContentType == "text"

    val isLink: Boolean
        get() = messageContentType == "link"

    val isImage: Boolean
        get() = messageContentType == "image"

    init
    {
        type = when
        {
            data == null -> MessageType.LOADING_PLACEHOLDER
            // type is a val, so a later change of the current user does not reclassify an existing
            // item.
            User.current().isSelf(data.user) -> MessageType.SELF_MESSAGE
            else -> MessageType.OTHER_MESSAGE
        }
    }

    @IntDef(MessageType.LOADING_PLACEHOLDER, MessageType.SELF_MESSAGE, MessageType.OTHER_MESSAGE)
    @Retention(AnnotationRetention.SOURCE)
    private annotation class MessageType
    {
        companion object
        {
            const val LOADING_PLACEHOLDER = 1
            const val SELF_MESSAGE = 2
            const val OTHER_MESSAGE = 3
        }
    }

    companion object
    {
        // JvmStatic lets Java code call MessageItem.forLoadingPlaceholder() directly.
        @JvmStatic
        fun forLoadingPlaceholder(): MessageItem
        {
            return MessageItem(null)
        }
    }
}
