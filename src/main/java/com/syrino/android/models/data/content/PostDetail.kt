/*
 * Keeps a post's comments as a root Thread of paged root comments plus a map of open reply threads
 * keyed by parent id, and flattens them into the items list the screen reads by index. Each
 * network callback (fetch, paginate, commit, delete) changes the threads first and then calls
 * rebuild, so items change only after a response arrives. fetchComments sets the root's page
 * window and, when a commentId was given, opens the root threads that have replies one at a time
 * until that comment appears. Pagination widens a window one page at a time, below firstPage or
 * above lastPage.
 */
package com.syrino.android.models.data.content

import com.syrino.android.models.data.cards.PostCard
import com.syrino.android.models.data.ui.detail.CommentItem
import com.syrino.android.models.data.ui.detail.CommentPagerItem
import com.syrino.android.models.data.ui.detail.CommentReplyItem
import com.syrino.android.models.data.ui.detail.ContentItem
import com.syrino.android.models.data.ui.detail.DetailItem
import com.syrino.android.models.json.data.ListData
import com.syrino.android.models.json.data.MemberData
import com.syrino.android.presenters.callbacks.MNAction
import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.network.CommandError
import com.syrino.android.presenters.network.NetworkPresenter
import com.syrino.android.presenters.utils.SubscriptionHandler

/**
 * A post with its comments as the detail screen lists them: the post, then pages of root
 * comments, each open thread followed by its replies, a pager for more replies and a reply row.
 * Pages are numbered from 1; earlier pages are loaded by the pager above the list.
 */
class PostDetail @JvmOverloads constructor(val card: PostCard, private val commentId: Long? = null)
{
    /**
     * firstPage..lastPage is the loaded window of pages, comments holds them in page order, and
     * totalCount and pageCount come from the latest response.
     */
    private class Thread(var firstPage: Int, var lastPage: Int, var totalCount: Int)
    {
        val comments = ArrayList<Comment>()
        var pageCount = 1
    }

    /**
     * lastPage 0 means nothing is loaded yet, so paginating forward before fetchComments asks for
     * page 1.
     */
    private val root = Thread(1, 0, 0)
    /**
     * Only open threads have an entry; a missing key means the thread is collapsed and adds no
     * rows.
     */
    private val threads = HashMap<Long, Thread>()
    /**
     * Until the first rebuild, only the post row shows.
     */
    private var items: List<DetailItem> = listOf(ContentItem())

    val postId: Long
        get() = card.postId
    val commentsEnabled: Boolean
        get() = card.card.areCommentsEnabled()

    fun get(index: Int): DetailItem = items[index]

    fun getDetailItemsCount(): Int = items.size

    //region Loading
    /** The first page of root comments (with a comment to show: the page holding it). */
    fun fetchComments(handler: SubscriptionHandler, onSuccess: MNAction?, onError: MNConsumer<CommandError>?)
    {
        // Parent id 0 asks for root comments; commentId is passed so the response can be the page
        // holding that comment, whose number pageOf works out.
        NetworkPresenter.getComments(handler, postId, 0L, 1, PAGE_SIZE, commentId,
            {
                root.comments.clear()
                root.comments.addAll(it.items)
                root.totalCount = it.totalCount
                root.firstPage = pageOf(it)
                root.lastPage = root.firstPage
                root.pageCount = pageCountOf(it)
                rebuild()
                // Only root comments with replies can hold the target reply.
                openThreadHolding(handler, root.comments.filter { comment -> comment.replyCount > 0 }, onSuccess)
            },
            { MNCallback.safeInvoke(onError, it) })
    }

    /** A reply to show is not among the root comments: the page's threads open in turn until one holds it. */
    private fun openThreadHolding(handler: SubscriptionHandler, threadsLeft: List<Comment>, onDone: MNAction?)
    {
        val next = threadsLeft.firstOrNull()
        // Stops and reports done when there is no target, when it is already a row, or when no
        // thread is left to try.
        if (commentId == null || commentId <= 0 || findCommentIndex(commentId) >= 0 || next == null) return MNCallback.safeInvoke(onDone)
        fetchChildComments(handler, next.id, {
            // A thread that did not hold the target closes again so that only the holding thread
            // stays open; a failed fetch ends the search and still calls onDone, not onError.
            if (findCommentIndex(commentId) < 0) collapseThread(next.id)
            openThreadHolding(handler, threadsLeft.drop(1), onDone)
        }, { MNCallback.safeInvoke(onDone) })
    }

    fun paginateRootComments(handler: SubscriptionHandler, direction: Int, onSuccess: MNAction?, onError: MNConsumer<CommandError>?) =
        paginate(handler, root, 0L, direction, onSuccess, onError)

    fun paginateChildComments(handler: SubscriptionHandler, direction: Int, parentId: Long, onSuccess: MNAction?, onError: MNConsumer<CommandError>?)
    {
        // A parent with no open thread is treated as having nothing to load.
        val thread = threads[parentId] ?: return MNCallback.safeInvoke(onSuccess)
        paginate(handler, thread, parentId, direction, onSuccess, onError)
    }

    /** Opens a thread with the first page of its replies. */
    fun fetchChildComments(handler: SubscriptionHandler, parentId: Long, onFirstPageResult: MNAction?, onError: MNConsumer<CommandError>?)
    {
        NetworkPresenter.getComments(handler, postId, parentId, 1, PAGE_SIZE, null,
            {
                // Any existing thread for this parent is replaced by a fresh one holding only page
                // 1.
                val thread = Thread(1, 1, it.totalCount)
                thread.comments.addAll(it.items)
                thread.pageCount = pageCountOf(it)
                threads[parentId] = thread
                rebuild()
                MNCallback.safeInvoke(onFirstPageResult)
            },
            { MNCallback.safeInvoke(onError, it) })
    }

    private fun paginate(handler: SubscriptionHandler, thread: Thread, parentId: Long, direction: Int,
                         onSuccess: MNAction?, onError: MNConsumer<CommandError>?)
    {
        // direction 0 asks for the page before the window; any other value asks for the page after
        // it.
        val page = if (direction == 0) thread.firstPage - 1 else thread.lastPage + 1
        // Out-of-range pages succeed without a request, e.g. going back from firstPage 1 gives
        // page 0.
        if (page < 1 || page > thread.pageCount) return MNCallback.safeInvoke(onSuccess)
        NetworkPresenter.getComments(handler, postId, parentId, page, PAGE_SIZE, null,
            {
                if (direction == 0)
                {
                    // Earlier pages are put in front so comments stay in page order.
                    thread.comments.addAll(0, it.items)
                    thread.firstPage = page
                }
                else
                {
                    thread.comments.addAll(it.items)
                    thread.lastPage = page
                }
                thread.totalCount = it.totalCount
                thread.pageCount = pageCountOf(it)
                rebuild()
                MNCallback.safeInvoke(onSuccess)
            },
            { MNCallback.safeInvoke(onError, it) })
    }

    /**
     * Counts the comments before this page: with totalCount 45, totalCountAfter 5 and 20 items,
     * (45 - 5 - 20) / 20 + 1 = page 2; with no comments it is page 1.
     */
    private fun pageOf(list: ListData<Comment>): Int =
        if (list.totalCount == 0) 1 else (list.totalCount - list.totalCountAfter - list.items.size) / PAGE_SIZE + 1

    /**
     * Ceiling division, never below 1: 41 comments give (41 + 19) / 20 = 3 pages, and 0 comments
     * give 1.
     */
    private fun pageCountOf(list: ListData<Comment>): Int = maxOf(1, (list.totalCount + PAGE_SIZE - 1) / PAGE_SIZE)
    //endregion

    //region Threads
    /** Rows shown under the comment: its loaded replies, pager and reply row. */
    fun getVisibleThreadItems(commentId: Long): Int
    {
        val thread = threads[commentId] ?: return 0
        // Loaded replies, plus the reply row, plus a pager while pages after lastPage remain,
        // which is the same set of rows rebuild adds under the comment.
        return thread.comments.size + 1 + if (thread.lastPage < thread.pageCount) 1 else 0
    }

    fun collapseThread(commentId: Long)
    {
        threads.remove(commentId)
        rebuild()
    }

    fun findCommentIndex(commentId: Long): Int =
        items.indexOfFirst { it is CommentItem && it.comment.id == commentId }

    /** The last row of the comment's thread (the comment itself when closed). */
    fun findLastCommentIndex(commentId: Long): Int
    {
        val index = findCommentIndex(commentId)
        // Adding the thread's rows moves the index to its last row; a closed thread adds 0.
        return if (index < 0) index else index + getVisibleThreadItems(commentId)
    }
    //endregion

    //region Writing
    /**
     * Uploads the draft's attachment, then sends the new comment, reply or edit; onSuccess gets
     * the comment's id.
     */
    fun commitDraft(handler: SubscriptionHandler, draft: DraftComment, onSuccess: MNConsumer<Long>?, onError: MNConsumer<CommandError>?)
    {
        // The attachment is uploaded first so the request can carry the new asset's id.
        draft.uploadAsset(handler, {
            val onSaved = MNConsumer<Comment> { saved ->
                place(saved)
                rebuild()
                MNCallback.safeInvoke(onSuccess, saved.id)
            }
            val onFailed = MNConsumer<CommandError> { MNCallback.safeInvoke(onError, it) }
            // An edit goes by the original's id; a new comment or reply goes by draft.parentId,
            // which is 0 for a root comment.
            if (draft.isEditing)
                NetworkPresenter.updateComment(handler, draft.originalId, draft.finalizeContent(), draft.newAsset.id,
                                               draft.newLink.url, draft.deleteExistingAttachment, onSaved, onFailed)
            else
                NetworkPresenter.createComment(handler, postId, draft.parentId, draft.finalizeContent(), draft.newAsset.id,
                                               draft.newLink.url, onSaved, onFailed)
        }, { MNCallback.safeInvoke(onError, it) })
    }

    /** A saved comment replaces its old copy, or joins the end of its thread (opening it). */
    private fun place(saved: Comment)
    {
        // A reply to a closed thread opens it as a one-page thread holding only the saved comment,
        // so no pager shows.
        val thread = if (saved.isParent) root else threads.getOrPut(saved.parentId) { Thread(1, 1, 0) }
        val index = thread.comments.indexOfFirst { it.id == saved.id }
        // An already loaded copy (an edit) is replaced in place and the counts stay.
        if (index >= 0) thread.comments[index] = saved
        else
        {
            thread.comments.add(saved)
            // Only new comments change counts: the thread's total, and then the parent's
            // replyCount for a reply or the card's commentCount for a root comment.
            thread.totalCount++
            if (!saved.isParent) root.comments.firstOrNull { it.id == saved.parentId }?.let { it.replyCount++ }
            else card.commentCount++
        }
    }

    /** Asks which @mentioned members cannot see the post; none lets the comment go. */
    fun validateDraftMentions(handler: SubscriptionHandler, draft: DraftComment, onValid: MNAction?,
                              onInvalidAtMentions: MNConsumer<List<MemberData>>?, onError: MNConsumer<CommandError>?)
    {
        NetworkPresenter.getMembersWithoutAccess(handler, postId, draft.finalizeContent(),
            {
                // An empty list means every mentioned member can see the post.
                if (it.items.isEmpty()) MNCallback.safeInvoke(onValid)
                else MNCallback.safeInvoke(onInvalidAtMentions, it.items)
            },
            { MNCallback.safeInvoke(onError, it) })
    }

    fun deleteComment(handler: SubscriptionHandler, comment: Comment, onSuccess: MNAction?, onError: MNConsumer<CommandError>?)
    {
        NetworkPresenter.deleteComment(handler, comment.id,
            {
                // Deleting a root comment also drops its open thread; deleting a reply lowers its
                // parent's replyCount, clamped at 0.
                if (comment.isParent)
                {
                    root.comments.removeAll { it.id == comment.id }
                    threads.remove(comment.id)
                    card.commentCount = maxOf(0, card.commentCount - 1)
                }
                else
                {
                    threads[comment.parentId]?.comments?.removeAll { it.id == comment.id }
                    root.comments.firstOrNull { it.id == comment.parentId }?.let { it.replyCount = maxOf(0, it.replyCount - 1) }
                }
                rebuild()
                MNCallback.safeInvoke(onSuccess)
            },
            { MNCallback.safeInvoke(onError, it) })
    }
    //endregion

    private fun rebuild()
    {
        val list = ArrayList<DetailItem>()
        list.add(ContentItem())
        // Comments hidden before the window: with firstPage 3 this is 40, and a pager for earlier
        // comments comes right after the post.
        val earlier = (root.firstPage - 1) * PAGE_SIZE
        if (earlier > 0) list.add(CommentPagerItem(earlier, 0, 0, 0L))
        for (comment in root.comments)
        {
            list.add(CommentItem(comment, 0))
            val thread = threads[comment.id] ?: continue
            thread.comments.forEach { list.add(CommentItem(it, 1)) }
            if (thread.lastPage < thread.pageCount)
                // The thread pager counts the replies not yet loaded.
                list.add(CommentPagerItem(thread.totalCount - thread.comments.size, 1, 1, comment.id))
            list.add(CommentReplyItem(comment, 1))
        }
        // Comments after the window: with totalCount 45, firstPage 1 and 20 loaded, later is 25;
        // its pager shows only while later pages remain.
        val later = root.totalCount - earlier - root.comments.size
        if (later > 0 && root.lastPage < root.pageCount) list.add(CommentPagerItem(later, 0, 1, 0L))
        items = list
    }

    companion object
    {
        // Used for every request and for the page arithmetic in pageOf, pageCountOf and rebuild.
        const val PAGE_SIZE = 20
    }
}
