/*
 * Provides the commentary bottom sheet's base dialog and the data it passes around.
 * BaseComposeBottomSheet shows a frameless, translucent dialog whose only view hosts a Compose
 * bottom sheet, which starts half expanded, and it dismisses itself when the sheet is dismissed.
 * CommentItem parcels only the section id, the item id and the commenting flag, and looks the item
 * up again on restore, so it comes back null when the item can no longer be found. CommentThread
 * and the display type describe what the sheet shows, and the dialog texts are composable lambdas
 * over string resources.
 */
package core

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ModalBottomSheetValue
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.fragment.app.DialogFragment
import bottomsheet.ComposeBottomSheet
import com.flipboard.commentary.DragHandle
import com.flipboard.data.models.Commentary
import flipboard.gui.section.ItemOpener
import flipboard.model.FeedItem
import mapping.CommentaryActions
import resources.R

/** A sheet over the screen: [sheetContent] in the app's draggable bottom sheet, which closes the dialog once hidden. */
abstract class BaseComposeBottomSheet : DialogFragment() {
    abstract val sheetContent: @Composable ColumnScope.() -> Unit

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // No frame and a translucent theme, so only the sheet drawn by Compose shows over the
        // screen below.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Translucent_NoTitleBar)
    }

    @OptIn(ExperimentalMaterialApi::class)
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = ComposeView(requireContext()).apply {
        setContent {
            // The drag handle always comes first, then the subclass content;
            // dismissAllowingStateLoss lets the dialog close even after its state has been saved.
            ComposeBottomSheet({ DragHandle(colorResource(R.color.icon_tertiary)); sheetContent() }, initialState = ModalBottomSheetValue.HalfExpanded,
                onDismiss = { dismissAllowingStateLoss() })
        }
    }
}

/** The item whose commentary the sheet shows, in its section; it travels as the two ids and is found again among the app's items. */
class CommentItem(val feedItem: FeedItem, val sectionId: String, val isCommentingEnabled: Boolean) : Parcelable {
    /** The flip that brought the item here: its caption and who flipped it. */
    val flipAttribution: Commentary? get() = feedItem.captionItem?.let { CommentaryActions.run { it.toCommentary() } }

    override fun describeContents() = 0

    /**
     * The order matters: createFromParcel reads the section id, the item id and then the flag, in
     * this same order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(sectionId)
        dest.writeString(feedItem.id)
        dest.writeInt(if (isCommentingEnabled) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<CommentItem?> {
        override fun createFromParcel(source: Parcel): CommentItem? {
            val sectionId = source.readString() ?: return null
            // A missing id or item gives null; otherwise a flag of 1 means commenting is enabled,
            // and any other value means it is not.
            return ItemOpener.findItem(sectionId, source.readString() ?: return null)?.let { CommentItem(it, sectionId, source.readInt() == 1) }
        }

        override fun newArray(size: Int) = arrayOfNulls<CommentItem>(size)
    }
}

/** An item's comments in reading order (each reply after the comment it answers) and their count. */
data class CommentThread(val comments: List<Commentary>, val commentCount: Int)

/**
 * The starting value before any load: no comments and a count of zero.
 */
fun emptyCommentThread() = CommentThread(emptyList(), 0)

enum class CommentaryDisplayType { COMMENTS, LIKES, FLIPS }

/**
 * Returns a lambda so that the string is resolved only when composed, with the current
 * configuration.
 */
private fun text(id: Int): @Composable () -> Unit = { Text(stringResource(id)) }

/** The titles and texts of the comment sheet's confirmation dialogs. */
object CommentaryDialogTexts {
    val blockUserTitle = text(R.string.comment_block_title)
    val blockUserText = text(R.string.comment_block_text)
    val deleteTitle = text(R.string.comment_delete_title)
    val deleteText = text(R.string.comment_delete_text)
    val reportTitle = text(R.string.comment_report_title)
    val reportText = text(R.string.comment_report_text)
    val toxicCommentTitle = text(R.string.toxic_comment_title)
}
