/*
 * Backs the commentary sheet's tabs with view models that fetch from the server and publish state
 * for Compose: state flows for the thread, reply and error states, and Compose state for the
 * draft, mention banner and dialogs. Every request goes through load, which runs it on the io
 * scheduler, delivers on the main thread and keeps the subscription in the model's
 * CompositeDisposable so onCleared disposes it. CommentaryViewModel needs setupComposeViewModel
 * first, because commentItem is lateinit; posting, replying and the confirm handlers then act on
 * the server and reload the thread on success. SocialCommentaryViewModel keeps only the
 * social-activity entries of one type, for the likes and flips tabs.
 */
package com.flipboard.commentary

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.flipboard.data.models.Commentary
import core.CommentItem
import core.CommentThread
import core.CommentaryDisplayType
import core.emptyCommentThread
import flipboard.gui.section.SectionLinkNavigator
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.model.MentionLink
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.coroutines.flow.MutableStateFlow
import suggestions.MentionSuggestion

/**
 * The phase of the reply composer: Posting while a request is in flight, and Replying carries the
 * comment the next post answers.
 */
sealed class CommentReplyState {
    object Idle : CommentReplyState()
    object Posting : CommentReplyState()
    class Replying(val to: Commentary) : CommentReplyState()
}

enum class ReplyState { None, Replying }

sealed class CommentaryErrorState {
    class Error(val failure: Throwable) : CommentaryErrorState()
    object None : CommentaryErrorState()
}

/** A mention picked for the comment being written; [text] is what its banner says. */
class CommentActionInfo(val text: String?, val mention: MentionSuggestion)

fun Commentary.isReply() = parentId != null
fun Commentary.getAuthorName() = authorDisplayName
fun Commentary.getAuthorImage() = authorImage
fun Image.getUrl() = smallestUrl
fun Commentary.getTimeagoTimestamp() = dateCreated

/** Opens the sections that comments link to. */
object CommentaryResources {
    fun openSection(context: android.content.Context, link: com.flipboard.data.models.ValidSectionLink, navFrom: String) =
        SectionLinkNavigator.fromLink(link).navigate(context, navFrom)
}

/**
 * A getter, so each use reads the client that FlipboardManager holds at that moment.
 */
private val api get() = FlipboardManager.instance.flapClient.api

/** Runs the request in the background and hands its answer or failure to the main thread. */
internal fun <T : Any> CompositeDisposable.load(request: Observable<T>, onError: (Throwable) -> Unit, onNext: (T) -> Unit) {
    add(request.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(onNext, onError))
}

/**
 * The id that comments are fetched and posted under: the item's social activity id when it has
 * one, else its own id.
 */
private val CommentItem.oid: String get() = feedItem.socialActivityId ?: feedItem.id

/**
 * Maps a server comment to the model the UI shows; its section links are the comment's own plus
 * the author's link, keeping only those that convert to a valid link.
 */
private fun FeedItem.toComment() = Commentary(
    id = id, text = plainText, service = service, userId = userid, authorUsername = authorUsername, authorDisplayName = authorDisplayName,
    authorImage = authorImage, dateCreated = dateCreated, parentId = parentId,
    sectionLinks = (sectionLinks.orEmpty() + listOfNotNull(authorSectionLink)).mapNotNull { it.toValidSectionLink() },
)

/** The comments tab: the thread, the comment being written and the actions on comments, each done on the server. */
class CommentaryViewModel : ViewModel() {
    private val disposables = CompositeDisposable()
    // Set by setupComposeViewModel; reading it earlier throws, so that call must come before any
    // load, post or confirm.
    lateinit var commentItem: CommentItem
    var shouldShowFullCaption = false
    var displayType by mutableStateOf(CommentaryDisplayType.COMMENTS)
    private var navFrom = "social_card"
    val resourceManager = CommentaryResources
    val commentThread = MutableStateFlow(emptyCommentThread())
    val commentReplyState = MutableStateFlow<CommentReplyState>(CommentReplyState.Idle)
    /** The index in the thread of the comment the reply goes to; -1 for a new comment. */
    val commentIndex = MutableStateFlow(-1)
    val commentaryErrorState = MutableStateFlow<CommentaryErrorState>(CommentaryErrorState.None)
    var commentActionInfo by mutableStateOf<CommentActionInfo?>(null)
    var draft by mutableStateOf("")
    var showBlockUserConfirmationDialog by mutableStateOf(false)
    var showDeleteConfirmationDialog by mutableStateOf(false)
    var showReportConfirmationDialog by mutableStateOf(false)
    var showToxicDialog by mutableStateOf(false)
    var toxicCommentMessage = ""
    /** The comment an open dialog acts on; the mentions of a post waiting on the toxic-comment dialog. */
    var target: Commentary? = null
    private var pendingMentions = emptyList<MentionSuggestion>()

    fun commentsHost() = navFrom

    fun setupComposeViewModel(comment: CommentItem, shouldShowFullCaption: Boolean, navGroupId: String, displayType: CommentaryDisplayType) {
        commentItem = comment
        this.shouldShowFullCaption = shouldShowFullCaption
        navFrom = navGroupId
        this.displayType = displayType
    }

    fun onOpenTabSelection(type: CommentaryDisplayType) {
        displayType = type
        // Likes and flips come from their own view models, so only the comments tab triggers a
        // fetch here, each time it is selected.
        if (type == CommentaryDisplayType.COMMENTS) loadComments()
    }

    // The shared failure path; it also drops a Posting or Replying state back to Idle so the
    // composer can be used again.
    private fun fail(error: Throwable) {
        commentReplyState.value = CommentReplyState.Idle
        commentaryErrorState.value = CommentaryErrorState.Error(error)
    }

    // The thread is the commentary list of the first returned item, or empty when there is none;
    // the count is just the list size.
    private fun loadComments() = disposables.load(api.getComments(commentItem.oid), ::fail) { result ->
        val comments = result.items.firstOrNull()?.commentary.orEmpty().map { it.toComment() }
        commentThread.value = CommentThread(comments, comments.size)
    }

    /** Puts the picked mention in place of the "@word" being typed; null only clears the banner. */
    fun composeMentionComment(info: CommentActionInfo?) {
        commentActionInfo = info
        // Example: if the draft is "hi @fli" and the referringText is "@Flipboard", the draft
        // becomes "hi @Flipboard ". A bare trailing "@" is replaced too, and a draft that does not
        // end in "@word" is left alone.
        if (info != null) draft = draft.replace(Regex("@\\w*$"), info.mention.referringText + " ")
    }

    fun replyTo(comment: Commentary) {
        commentReplyState.value = CommentReplyState.Replying(comment)
        // Data-class equality applies, so this is the index of the first equal comment, or -1 when
        // the comment is not in the current thread.
        commentIndex.value = commentThread.value.comments.indexOf(comment)
    }

    fun cancelReply() {
        commentReplyState.value = CommentReplyState.Idle
        commentIndex.value = -1
    }

    /** Posts the draft with the [mentions] in it; a comment the server finds hurtful waits for the toxic-comment dialog. */
    fun postComment(mentions: List<MentionSuggestion>, force: Boolean = false) {
        // Captured before the request so that the callback can restore the same reply target.
        val parent = (commentReplyState.value as? CommentReplyState.Replying)?.to
        val text = draft
        // Only mentions whose text is still in the draft are sent, and each location is [first
        // index, length]. For example, "hi @Tech" with "@Tech" gives [3, 5].
        val links = mentions.filter { it.referringText in text }.map {
            MentionLink().apply {
                remoteid = it.sectionId
                feedType = it.link.feedType
                title = it.link.title
                referringText = it.referringText
                referringTextLoc = listOf(text.indexOf(it.referringText), it.referringText.length)
            }
        }
        commentReplyState.value = CommentReplyState.Posting
        // A reply to a reply is posted under that comment's parent, which keeps threads one level
        // deep: replying to a comment with parentId "A" sends "A", and replying to a top-level "B"
        // sends "B".
        disposables.load(api.replyToComment(commentItem.oid, text, links, parent?.parentId ?: parent?.id, force), ::fail) { result ->
            commentReplyState.value = parent?.let { CommentReplyState.Replying(it) } ?: CommentReplyState.Idle
            if (result.success) {
                draft = ""
                commentActionInfo = null
                cancelReply()
                loadComments()
            } else if (result.result?.get("toxic") == true) {
                toxicCommentMessage = result.errormessage ?: ""
                pendingMentions = mentions
                showToxicDialog = true
            } else fail(Exception(result.errormessage))
        }
    }

    fun onToxicCommentConfirmed() {
        showToxicDialog = false
        // Resends whatever the draft holds now, with force set to true on the request.
        postComment(pendingMentions, force = true)
    }

    fun onToxicCommentDismissed() {
        showToxicDialog = false
    }

    /** Reloads the thread after the server took an action on [target], or shows why it didn't. */
    private fun act(request: Observable<out flipboard.model.FlapObjectResult<*>>) =
        disposables.load(request, ::fail) { if (it.success) loadComments() else fail(Exception(it.errormessage)) }

    // These run only when a target is set; with none they do nothing and return null.
    fun onDeleteConfirmed() = target?.let { act(api.deleteReply(commentItem.oid, it.id)) }
    fun onDeleteDismissed() { showDeleteConfirmationDialog = false }
    fun onBlockUserConfirmed() = target?.let { act(api.blockUsers(listOf(it.userId), "flipboard")) }
    fun onBlockUserDismissed() { showBlockUserConfirmationDialog = false }
    fun onReportConfirmed() = target?.let {
        // The report result is ignored: the thread is not reloaded, and only a failed request
        // reaches fail.
        disposables.load(api.flagItemDetails(commentItem.oid, commentItem.sectionId, commentItem.feedItem.sourceURL, "comment", it.id, it.userId), ::fail) {}
    }
    fun onReportDismissed() { showReportConfirmationDialog = false }

    fun resetError() {
        commentaryErrorState.value = CommentaryErrorState.None
    }

    // Disposes every pending request so that no callback writes state after the model is gone.
    override fun onCleared() = disposables.clear()
}

/** The likes ("like") or flips ("share") of the item, as the server's social activity lists them. */
open class SocialCommentaryViewModel(private val type: String) : ViewModel() {
    private val disposables = CompositeDisposable()
    val commentaries = MutableStateFlow<List<FeedItem>>(emptyList())
    val errorState = MutableStateFlow<CommentaryErrorState>(CommentaryErrorState.None)

    /**
     * An error goes only to errorState; the commentaries loaded earlier stay as they were.
     */
    fun initViewModel(item: CommentItem) = disposables.load(api.getSocialActivity(listOf(item.oid)), { errorState.value = CommentaryErrorState.Error(it) }) {
        // Keeps the first item's entries whose type equals the constructor's, for example "like"
        // for LikesCommentaryViewModel.
        commentaries.value = it.items.firstOrNull()?.commentary.orEmpty().filter { entry -> entry.type == type }
    }

    fun resetError() {
        errorState.value = CommentaryErrorState.None
    }

    override fun onCleared() = disposables.clear()
}

class LikesCommentaryViewModel : SocialCommentaryViewModel("like")

class FlipsCommentaryViewModel : SocialCommentaryViewModel("share")
