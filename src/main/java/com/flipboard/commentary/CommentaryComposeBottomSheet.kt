/*
 * A bottom sheet fragment that shows one feed item's comments, likes or flips in Compose, choosing
 * the body from the display type stored in its arguments. newInstance packs the comment item,
 * caption flag, nav context and display type into a Bundle, and onCreate reads them back to set up
 * the commentary, likes and flips view models, or dismisses the sheet when no comment item is
 * present. sheetContent collects the commentary and mention flows and hands them to the matching
 * content function, and every body builds a lazy list that starts with the headers from
 * contextHeaders. Section-link and mention clicks all end in openSectionLink, and the comment
 * input's EditText is kept in inputView so that picking a suggestion can hide the keyboard.
 */
package com.flipboard.commentary

import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.widget.AppCompatEditText
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.fragment.app.viewModels
import com.flipboard.data.models.ValidSectionLink
import com.flipboard.mentions.MentionsViewModel
import core.BaseComposeBottomSheet
import core.CommentItem
import core.CommentThread
import core.CommentaryDialogTexts
import core.CommentaryDisplayType
import core.emptyCommentThread
import dialogs.ConfirmationDialog
import flipboard.util.ImageLoader
import resources.R
import suggestions.MentionSuggestion
import uitools.dismissKeyboard
import uitools.rememberFlowWithLifecycle

class CommentaryComposeBottomSheet : BaseComposeBottomSheet() {
    /**
     * All four view models come from viewModels with the fragment as owner, so each sheet instance
     * has its own set and keeps it across configuration changes.
     */
    private val commentaryViewModel by viewModels<CommentaryViewModel>()
    private val mentionsViewModel by viewModels<MentionsViewModel>()
    private val likesViewModel by viewModels<LikesCommentaryViewModel>()
    private val flipsViewModel by viewModels<FlipsCommentaryViewModel>()

    /**
     * Must be assigned before any body composes, because every header and row reads it; reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    lateinit var imageLoader: ImageLoader

    /**
     * Stays null until CommentInput reports its view through onInputViewCreated; while null,
     * onSuggestionPicked skips hiding the keyboard.
     */
    private var inputView: AppCompatEditText? = null

    // Shows the body that matches the tab the sheet was opened on.
    override val sheetContent: @Composable ColumnScope.() -> Unit = {
        val commentThread by rememberFlowWithLifecycle(commentaryViewModel.commentThread)
            .collectAsState(initial = emptyCommentThread())
        val commentReplyState by rememberFlowWithLifecycle(commentaryViewModel.commentReplyState)
            .collectAsState(initial = CommentReplyState.Idle)
        val mentionSuggestions by rememberFlowWithLifecycle(mentionsViewModel.mentionSuggestions)
            .collectAsState(initial = emptyList())
        val currentMentions by rememberFlowWithLifecycle(mentionsViewModel.currentMentions)
            .collectAsState(initial = emptyList())
        val commentIndex = commentaryViewModel.commentIndex.collectAsState().value
        val commentaryErrorState = commentaryViewModel.commentaryErrorState.collectAsState().value
        when (commentaryViewModel.displayType) {
            // All six values above are collected whatever the display type, but only the comments
            // body takes them; the likes and flips bodies collect from their own view models
            // instead.
            CommentaryDisplayType.COMMENTS -> CommentsSheetContent(
                commentThread,
                commentReplyState,
                mentionSuggestions,
                currentMentions,
                commentIndex,
                commentaryErrorState,
            )
            CommentaryDisplayType.LIKES -> LikesSheetContent()
            CommentaryDisplayType.FLIPS -> FlipsSheetContent()
            else -> {}
        }
    }

    companion object {
        fun newInstance(
            commentItem: CommentItem,
            shouldShowFullCaption: Boolean,
            navContext: String,
            type: CommentaryDisplayType
        ): CommentaryComposeBottomSheet {
            // Create a new instance of CommentaryComposeBottomSheet
            return CommentaryComposeBottomSheet().apply {

                // Pass the arguments through a Bundle
                arguments = Bundle().apply {
                    // These key strings must match the ones onCreate reads, or onCreate falls back
                    // to its defaults, or dismisses the sheet when the comment item key is
                    // missing.
                    putParcelable("argument_comment_item", commentItem)
                    putBoolean("argument_show_full_caption", shouldShowFullCaption)
                    putString("argument_nav_context", navContext)
                    // The display type is stored as a Serializable, so onCreate has to read it
                    // back with the getSerializable form that fits the running API level.
                    putSerializable(
                        "argument_commentary_display_type",
                        type
                    )
                }
            }
        }
    }

    /**
     * Passing null clears the stored view, after which suggestion picks no longer hide the
     * keyboard.
     */
    fun setInputView(view: AppCompatEditText?) { inputView = view }

    @Composable
    fun ColumnScope.CommentsSheetContent(
        commentThread: CommentThread,
        commentReplyState: CommentReplyState,
        mentionSuggestions: List<MentionSuggestion>,
        currentMentions: List<MentionSuggestion>,
        commentIndex: Int,
        commentaryErrorState: CommentaryErrorState,
    ) {
        val commentItem = commentaryViewModel.commentItem
        val shouldShowFullCaption = commentaryViewModel.shouldShowFullCaption
        val listState = rememberLazyListState()
        // weight(1f) gives the list only the height left over in the sheet's column, so the banner
        // and input placed after it stay visible at the bottom instead of being pushed off screen.
        Column(modifier = Modifier.fillMaxWidth().weight(1f)) {
            LazyColumn(
                modifier = Modifier.fillMaxSize().background(colorResource(R.color.sheet_background)),
                state = listState,
            ) {
                // Only the comments body passes true, so flip attribution appears in this tab and
                // never in the likes or flips tabs.
                contextHeaders(commentItem, shouldShowFullCaption, true)
                // Comment actions go through onSuggestionPicked, which starts a mention comment
                // and hides the keyboard; a mention click opens only the section link whose
                // sectionId matches that mention.
                commentThreadItems(
                    commentThread = commentThread,
                    mentionSuggestions = mentionSuggestions,
                    commentIndex = commentIndex,
                    imageLoader = imageLoader,
                    onCommentAction = { onSuggestionPicked(it) },
                    onMentionClick = { mention, links -> openMatchingSectionLink(mention, links) },
                    onSectionLinkClick = { openSectionLink(it) },
                )
            }
        }
        // When commenting is disabled, neither the banner nor the input is shown and the list
        // takes the whole height.
        if (commentItem.isCommentingEnabled) {
            commentaryViewModel.commentActionInfo?.let {
                // A null banner text is shown as an empty string; dismissing the banner passes
                // null to composeMentionComment.
                ActionInfoBanner(it.text ?: "", onDismiss = { commentaryViewModel.composeMentionComment(null) })
            }
            Surface(elevation = 8.dp) {
                CommentInput(
                    commentReplyState = commentReplyState,
                    currentMentions = currentMentions,
                    onInputViewCreated = { setInputView(it) },
                )
            }
        }
        // Each dialog helper decides visibility from a view model flag, so all of them are called
        // on every composition and each one appears only while its own flag is set.
        displayBlockUserConfirmationDialogIfPresent()
        displayDeleteConfirmationDialogIfPresent()
        displayReportConfirmationDialogIfPresent()
        displayToxicCommentDialogIfPresent()
        displayGenericCommentaryError(commentaryErrorState)
    }

    @Composable
    fun ColumnScope.FlipsSheetContent() {
        val commentItem = commentaryViewModel.commentItem
        val shouldShowFullCaption = commentaryViewModel.shouldShowFullCaption
        val flips by rememberFlowWithLifecycle(flipsViewModel.commentaries).collectAsState(initial = emptyList())
        val errorState = flipsViewModel.errorState.collectAsState()
        // displayGenericCommentaryError resets only the commentary view model's error, so the
        // flips error is cleared here; left in place, every recomposition would show the toast
        // again.
        if (errorState.value != CommentaryErrorState.None) {
            displayGenericCommentaryError(errorState.value)
            flipsViewModel.resetError()
        }
        val listState = rememberLazyListState()
        Column(modifier = Modifier.fillMaxWidth().weight(1f)) {
            LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
                contextHeaders(commentItem, shouldShowFullCaption, false)
                // The count header is always added, so an empty list still shows a header, with a
                // count of 0.
                item(key = "flipsCount") {
                    CommentaryCountHeader(count = flips.size)
                }
                // Flip rows have no key, so rows are matched by position when the list changes,
                // unlike the likes rows, which are keyed by id.
                items(flips) { commentary ->
                    CommentaryUserRow(
                        commentary = commentary,
                        imageLoader = imageLoader,
                        onSectionLinkClick = { openSectionLink(it) },
                    )
                }
            }
        }
    }

    @Composable
    fun ColumnScope.LikesSheetContent() {
        val commentItem = commentaryViewModel.commentItem
        val shouldShowFullCaption = commentaryViewModel.shouldShowFullCaption
        val likes by rememberFlowWithLifecycle(likesViewModel.commentaries).collectAsState(initial = emptyList())
        val errorState = likesViewModel.errorState.collectAsState()
        // Same pattern as the flips body: show the toast, then clear the likes view model's own
        // error so it is not shown again.
        if (errorState.value != CommentaryErrorState.None) {
            displayGenericCommentaryError(errorState.value)
            likesViewModel.resetError()
        }
        val listState = rememberLazyListState()
        Column(modifier = Modifier.fillMaxWidth().weight(1f)) {
            LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
                contextHeaders(commentItem, shouldShowFullCaption, false)
                item(key = "likesCount") {
                    CommentaryCountHeader(count = likes.size)
                }
                // Keys must be unique within the list; two likes with the same id would make
                // LazyColumn throw.
                items(likes, key = { it.id }) { commentary ->
                    CommentaryUserRow(
                        commentary = commentary,
                        imageLoader = imageLoader,
                        onSectionLinkClick = { openSectionLink(it) },
                    )
                }
            }
        }
    }

    /**
     * A LazyListScope extension, not a composable: it only registers header items, and
     * stickyHeader is what needs the ExperimentalFoundationApi opt-in.
     */
    @OptIn(ExperimentalFoundationApi::class)
    fun LazyListScope.contextHeaders(
        commentItem: CommentItem,
        shouldShowFullCaption: Boolean,
        showFlipAttribution: Boolean,
    ) {
        // A status item gets a header that scrolls away with the list, while any other item gets a
        // sticky header that stays pinned at the top.
        if (commentItem.feedItem.isStatus) {
            item(key = "contextStatusHeader") {
                StatusHeader(
                    commentItem = commentItem,
                    shouldShowFullCaption = shouldShowFullCaption,
                    imageLoader = imageLoader,
                    onSectionLinkClick = { openSectionLink(it) },
                )
            }
        } else {
            stickyHeader(key = "contextItemHeader") {
                ItemHeader(commentItem = commentItem)
            }
        }
        if (showFlipAttribution) {
            // Copied into a local val so the null check smart-casts it for use inside the item
            // lambda.
            val flipAttribution = commentItem.flipAttribution
            if (flipAttribution != null) {
                item(key = "flipAttribution") {
                    FlipAttributionHeader(
                        flipAttribution = flipAttribution,
                        shouldShowFullCaption = shouldShowFullCaption,
                        commentItem = commentItem,
                        imageLoader = imageLoader,
                        onSectionLinkClick = { openSectionLink(it) },
                    )
                }
            }
        }
    }

    @Composable
    private fun displayBlockUserConfirmationDialogIfPresent() {
        // AnimatedVisibility animates the dialog in and out as the view model flag changes; the
        // confirm and dismiss handlers only call into the view model.
        AnimatedVisibility(visible = commentaryViewModel.showBlockUserConfirmationDialog) {
            ConfirmationDialog(
                onConfirmClick = { commentaryViewModel.onBlockUserConfirmed() },
                confirmText = stringResource(R.string.block),
                onDismissRequest = { commentaryViewModel.onBlockUserDismissed() },
                dismissText = stringResource(R.string.cancel),
                title = CommentaryDialogTexts.blockUserTitle,
                text = CommentaryDialogTexts.blockUserText,
            )
        }
    }

    @Composable
    private fun displayDeleteConfirmationDialogIfPresent() {
        // Same structure as the block dialog, wired to the delete callbacks and texts.
        AnimatedVisibility(visible = commentaryViewModel.showDeleteConfirmationDialog) {
            ConfirmationDialog(
                onConfirmClick = { commentaryViewModel.onDeleteConfirmed() },
                confirmText = stringResource(R.string.delete),
                onDismissRequest = { commentaryViewModel.onDeleteDismissed() },
                dismissText = stringResource(R.string.cancel),
                title = CommentaryDialogTexts.deleteTitle,
                text = CommentaryDialogTexts.deleteText,
            )
        }
    }

    @Composable
    private fun displayGenericCommentaryError(error: CommentaryErrorState) {
        when (error) {
            is CommentaryErrorState.Error -> {
                val message = error.failure.message
                // A null or blank message falls back to generic_error; for example, a failure
                // whose message is "" shows the generic text.
                val toastMessage = if (message.isNullOrBlank()) {
                    getString(R.string.generic_error)
                } else {
                    error.failure.message
                }
                // The toast is raised directly from composition, so it shows again on every
                // recomposition until the error state changes.
                Toast.makeText(requireContext(), toastMessage, Toast.LENGTH_LONG).show()

                // Resets the commentary view model's error, whichever view model the error passed
                // in came from.
                commentaryViewModel.resetError()
            }
            CommentaryErrorState.None -> {}
        }
    }

    @Composable
    private fun displayReportConfirmationDialogIfPresent() {
        // Same structure as the block dialog, wired to the report callbacks and texts.
        AnimatedVisibility(visible = commentaryViewModel.showReportConfirmationDialog) {
            ConfirmationDialog(
                onConfirmClick = { commentaryViewModel.onReportConfirmed() },
                confirmText = stringResource(R.string.report),
                onDismissRequest = { commentaryViewModel.onReportDismissed() },
                dismissText = stringResource(R.string.cancel),
                title = CommentaryDialogTexts.reportTitle,
                text = CommentaryDialogTexts.reportText,
            )
        }
    }

    @Composable
    private fun displayToxicCommentDialogIfPresent() {
        AnimatedVisibility(visible = commentaryViewModel.showToxicDialog) {
            // Lets only the first button press act on the dialog
            var canRespond: Boolean? = remember { true }
            // Unlike the other dialogs, this one passes onDismissClick and no onDismissRequest, so
            // the dismiss button is the only way to dismiss it.
            ConfirmationDialog(
                onConfirmClick = {
                    if (canRespond == true) {
                        // The flag is cleared before the view model call, so a second tap while
                        // the dialog is animating out does nothing.
                        canRespond = false
                        commentaryViewModel.onToxicCommentConfirmed()
                    }
                },
                confirmText = stringResource(R.string.toxic_comment_confirm),
                dismissText = stringResource(R.string.toxic_comment_dismiss),
                onDismissClick = {
                    if (canRespond == true) {
                        canRespond = false
                        commentaryViewModel.onToxicCommentDismissed()
                    }
                },
                title = CommentaryDialogTexts.toxicCommentTitle,
                text = { Text(text = commentaryViewModel.toxicCommentMessage) },
            )
        }
    }

    /**
     * Opens the first link whose sectionId equals the mention's sectionId; a null list or no match
     * does nothing.
     */
    private fun openMatchingSectionLink(
        mentionSuggestion: MentionSuggestion,
        sectionLinks: List<ValidSectionLink>?,
    ) {
        sectionLinks?.firstOrNull { it.sectionId == mentionSuggestion.sectionId }?.let { sectionLink ->
            openSectionLink(sectionLink)
        }
    }

    /**
     * Hands the picked action to the view model first, then hides the keyboard only if an input
     * view has been registered.
     */
    private fun onSuggestionPicked(suggestion: CommentActionInfo) {
        commentaryViewModel.composeMentionComment(suggestion)
        inputView?.let { view ->
            dismissKeyboard(view)
        }
    }

    /**
     * context is null when the fragment is not attached, in which case the click is ignored.
     */
    private fun openSectionLink(sectionLink: ValidSectionLink) {
        context?.let {
            commentaryViewModel.resourceManager.openSection(it, sectionLink, commentaryViewModel.commentsHost())
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a parcelable comment item under this key, the whole setup is skipped and the
        // sheet dismisses itself.
        arguments?.getParcelable<CommentItem>("argument_comment_item")?.let { comment ->
            var shouldShowFullCaption = false
            // getBoolean returns false for a missing key, so the caption flag defaults to false
            // either way.
            arguments?.getBoolean("argument_show_full_caption")?.let {
                shouldShowFullCaption = it
            }
            // API 33 and above use the typed getSerializable; older levels use the untyped one
            // with a safe cast, and a missing or wrongly typed value falls back to COMMENTS.
            val displayType = arguments?.let { if (Build.VERSION.SDK_INT >= Build
                    .VERSION_CODES.TIRAMISU) {
                it.getSerializable("argument_commentary_display_type", CommentaryDisplayType::class.java)
            } else {
                it.getSerializable("argument_commentary_display_type")
                } as? CommentaryDisplayType
            } ?: CommentaryDisplayType.COMMENTS

            // A missing nav context falls back to "social_card".
            commentaryViewModel.setupComposeViewModel(
                comment = comment,
                shouldShowFullCaption = shouldShowFullCaption,
                navGroupId = arguments?.getString("argument_nav_context") ?: "social_card",
                displayType = displayType
            )
            // Likes and flips are set up for every display type, not only the tab that is shown
            // first.
            likesViewModel.initViewModel(comment)
            flipsViewModel.initViewModel(comment)
            // Passes the tab the sheet was opened on to the commentary view model once every view
            // model has been set up.
            commentaryViewModel.onOpenTabSelection(displayType)
        } ?: dismiss()
    }
}
