/*
 * Shows a dialog for choosing magazines and then flips an item into the chosen ones. show fetches
 * the user's own magazines and contributor magazines in parallel off the main thread. open builds
 * the dialog from plain views, and flip posts to each chosen magazine in turn and reports the
 * outcome. The selection is a local list of magazine ids, shared by the row click handlers and the
 * confirm button. Every change rebuilds the list views from scratch through MagazineList.
 */
package app.elvinex

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.core.CoreActionStates
import com.flipboard.data.models.Magazine
import compose.animation.AnimatedVisibilityScope
import compose.foundation.layout.RowScope
import compose.foundation.lazy.LazyItemScope
import compose.runtime.Composer
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.model.MagazineListResult
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import mapping.CommentaryActions

/**
 * The magazine picker: the user's magazines in cards (those they own, then those they contribute to), the
 * chosen ones checked, and an optional caption. Confirming runs [onConfirm] and flips the item into each
 * chosen magazine. The list's compiled item lambdas run on the stand-in Composer (stubs/compose), which turns
 * them into plain views.
 */
object SelectMagazinesScreen {
    /**
     * confirm is the string id of the positive button. onStates receives the like state after
     * flipping and defaults to NoOpConsumer.
     */
    fun show(activity: FlipboardActivity, item: FeedItem, navFrom: String, confirm: Int, onConfirm: () -> Unit = {},
             onStates: (CoreActionStates) -> Unit = NoOpConsumer) {
        val user = FlipboardManager.instance.user
        val api = FlipboardManager.instance.flapClient.api
        // Each listed magazine becomes a Magazine wrapping the user's section for its remoteid,
        // found or created with the type "magazine".
        val magazines = { result: MagazineListResult ->
            result.magazines.map { Magazine(user.findOrCreateSection(it.remoteid, "magazine", it.title, "flipboard", null, false)) }
        }
        // zip waits for both requests and emits one pair. Contributor magazines that are already
        // in own are dropped by id; for example, own [a, b] and contributor [b, c] give others
        // [c]. If either request fails, the error toast shows and no dialog opens.
        Observable.zip(api.getMagazines(user.uid).map(magazines), api.getContributorMagazines(user.uid).map(magazines)) { own, all ->
            own to all.filter { m -> own.none { it.id == m.id } }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ (own, others) -> open(activity, item, navFrom, confirm, own, others, onConfirm, onStates) },
                { activity.toaster().showError(activity.getString(R.string.flip_compose_failed)) })
    }

    private fun open(activity: FlipboardActivity, item: FeedItem, navFrom: String, confirm: Int, own: List<Magazine>,
                     others: List<Magazine>, onConfirm: () -> Unit, onStates: (CoreActionStates) -> Unit) {
        // Ids of the checked magazines, in click order. The row click handler toggles them, and
        // the confirm button reads them.
        val selected = ArrayList<String>()
        // The caption field starts hidden and the add-caption action reveals it. Its text becomes
        // the post caption, which is empty if the field was never shown.
        val caption = EditText(activity).apply { setHint(R.string.flip_compose_hint); visibility = View.GONE }
        val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        // lateinit lets the lambda refer to itself, so every toggle or caption reveal can call
        // compose again to redraw.
        lateinit var compose: () -> Unit
        // Each redraw clears the list and emits every row afresh from selected, so the check marks
        // always match the selection. The add-caption header is emitted only while the caption
        // field is hidden.
        compose = {
            list.removeAllViews()
            MagazineList(Composer(activity, list), own, others, selected, caption.visibility != View.VISIBLE,
                { caption.visibility = View.VISIBLE; compose() }, { if (!selected.remove(it.id)) selected.add(it.id); compose() })
        }
        // First draw, made before the dialog exists.
        compose()
        // The caption sits above the list, and both go into a ScrollView so that a long magazine
        // list scrolls.
        val content = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; addView(caption); addView(list) }
        AlertDialog.Builder(activity).setTitle(R.string.flip_into_magazine_title).setView(ScrollView(activity).apply { addView(content) })
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(confirm) { _, _ ->
                val chosen = (own + others).filter { it.id in selected }
                // Confirming with nothing checked just closes the dialog. Otherwise onConfirm runs
                // before the flips start; for the like action, that is the like.
                if (chosen.isNotEmpty()) {
                    onConfirm()
                    flip(activity, item, navFrom, chosen, caption.text.toString(), onStates)
                }
            }.show()
    }

    /**
     * Posts the item's sourceURL with the caption to each chosen magazine. concatMap keeps the
     * order and starts each post only after the previous one completes.
     */
    private fun flip(activity: FlipboardActivity, item: FeedItem, navFrom: String, chosen: List<Magazine>, caption: String,
                     onStates: (CoreActionStates) -> Unit) {
        val api = FlipboardManager.instance.flapClient.api
        Observable.fromIterable(chosen).concatMap { m ->
            CommentaryActions.flipUsage(m.section, navFrom).submit()
            // A response without success is filtered out and adds no title, while a missing title
            // still counts as a success. For example, three magazines with one failed response
            // give two titles, and the failure toast.
            api.composeSocialPost(caption, "flipboard", item.sourceURL, m.id, listOf(m.id), emptyList()).filter { it.success }.map { m.title ?: "" }
        }.toList().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ titles ->
                if (titles.size < chosen.size) activity.toaster().showError(activity.getString(R.string.flip_compose_failed))
                else activity.toaster().showSuccess(activity.getString(R.string.flipped_into, titles.joinToString()))
                // Reports the item's current like flag and like count, even after a partial
                // failure. An error in any post's stream skips this step and shows only the
                // failure toast.
                onStates(CoreActionStates().apply { likeState.isSelected = item.isLiked; likeState.count = item.commentary.likeCount() })
            }, { activity.toaster().showError(activity.getString(R.string.flip_compose_failed)) })
    }
}

/** The picker's list: the caption card, then a card of [own] and one of [others]. */
internal fun MagazineList(composer: Composer, own: List<Magazine>, others: List<Magazine>, selectedIds: List<String>,
                          showAddCaption: Boolean, onAddCaption: () -> Unit, onClick: (Magazine) -> Unit) {
    // An empty scope object that serves as the receiver for the row lambdas; it carries no state.
    val item = object : LazyItemScope {}
    // Skipped once the caption field is visible.
    if (showAddCaption) MagazineListHeaderItem(true, onAddCaption, 0, emptyList(), selectedIds, onClick).invoke(item, composer, 0)
    MagazineListItemContent(own, selectedIds, onClick, 0).invoke(item, composer, 0)
    // The contributor card is skipped when others is empty. The own card is always emitted, even
    // when it is empty.
    if (others.isNotEmpty()) MagazineListTrailingItem(others, selectedIds, onClick, 0).invoke(item, composer, 0)
}

/** The caption row: its label and, unless [hideButton], the add-caption button. */
internal fun AddCaptionItem(hideButton: Boolean, onClick: () -> Unit, composer: Composer, changed: Int) {
    // setPadding takes pixels, so this padding does not scale with density.
    val row = LinearLayout(composer.context).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(24, 8, 24, 8) }
    // The label gets the remaining width (width 0, weight 1), and the button sits after it at the
    // row's end.
    composer.emit(row) {
        composer.emit(TextView(composer.context).apply { setText(R.string.add_caption) }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // hideButton is inverted into the visible flag.
        AddCaptionButton(!hideButton, onClick, composer, changed)
    }
}

/** The add-caption icon button, shown while [visible]. */
internal fun AddCaptionButton(visible: Boolean, onClick: () -> Unit, composer: Composer, changed: Int) {
    // When the button is hidden nothing is emitted, so the row holds just the label.
    if (visible) AddCaptionButtonContent(object : RowScope {}, onClick, changed).invoke(object : AnimatedVisibilityScope {}, composer, 0)
}

/** A magazine's row: its title with a check that shows whether it is chosen; a tap hands it to [onClick]. Bit 2 of [default] enables it. */
internal fun MagazineRow(selected: Boolean, magazine: Magazine, enabled: Boolean, onClick: (Magazine) -> Unit, composer: Composer, changed: Int, default: Int) {
    // A CheckBox serves as the whole row. A click toggles the box itself and reports the magazine,
    // and the redraw that follows sets isChecked from the selection again.
    composer.emit(CheckBox(composer.context).apply {
        text = magazine.title
        isChecked = selected
        // Bit value 4 in default forces the row enabled, whatever enabled says.
        isEnabled = default and 4 != 0 || enabled
        setPadding(16, 16, 16, 16)
        setOnClickListener { onClick(magazine) }
    })
}
