/*
 * Defines the contract between a page and the card it holds: the page reads the card's view and
 * item, calls bind to fill it, and asks the default methods about layout and paging. Every default
 * gives a plain card's answer, so an implementer overrides only the questions it answers
 * differently.
 */
package flipboard.gui.section.item;

import android.view.View;

import flipboard.model.FeedItem;
import flipboard.service.Section;

/**
 * A card placed on a section page: it shows one feed item. Also known in the code as the
 * {@code FeedItemView} interface and {@code ItemView} (see ItemView.kt).
 *
 * <p>Written in Java so that Kotlin reads {@code view} and {@code item} as properties while
 * implementers declare {@code override fun getView()} / {@code getItem()}, and so that
 * {@code bind} accepts implementers with either nullability.
 *
 * <p>The optional members tell the page how to lay the card out; each default is what a plain
 * card answers.
 */
public interface FeedItemView2 {
    /** The view put on the page: the card itself. */
    View getView();

    /** The item last bound. */
    FeedItem getItem();

    /**
     * Shows {@code item} of {@code section}; {@code parentSection} is the section the page is
     * nested in, if any.
     */
    void bind(Section parentSection, Section section, FeedItem item);

    /** Whether the card pages through several items itself. */
    default boolean supportsCarousel() {
        // False: a plain card holds one item and does no paging.
        return false;
    }

    /** For carousel cards: whether the page at {@code index} is the one shown. */
    default boolean isPageVisible(int index) {
        // False for every index, since a card without a carousel has no pages of its own.
        return false;
    }

    /** Whether the card draws edge to edge, under the page header. */
    default boolean isFullBleed() {
        return false;
    }

    /** Whether the sub-item at {@code index} reacts to taps. */
    default boolean isItemEnabled(int index) {
        // True: with no sub-item rules, every index is tappable.
        return true;
    }

    /** Sets a top margin on the card; returns whether the card applied it. */
    default boolean setTopMargin(int topMargin) {
        // False: by default the margin is ignored and reported as not applied.
        return false;
    }

    /** Whether the page shows its header above this card. */
    default boolean getShouldShowHeader() {
        // True: the page header shows unless a card says otherwise.
        return true;
    }

    /** Whether the card can be selected (e.g. in an edit mode). */
    default boolean isSelectable() {
        return false;
    }

    /** Sets the top padding of the card's content; returns whether the card applied it. */
    default boolean setContentPaddingTop(int paddingTop) {
        // False: the padding is ignored by default.
        return false;
    }

    /** Whether the item can be edited from this card. */
    default boolean isEditable() {
        return false;
    }

    /** Gives the card the inset it leaves at its top; returns whether the card applied it. */
    default boolean setTopInset(int topInset) {
        return false;
    }

    /** Told when the page scrolls by {@code offset}; returns whether the card used it. */
    default boolean onPageOffsetChange(int offset) {
        // False: the offset is ignored by default.
        return false;
    }

    /** Whether the card hides the system bars. */
    default boolean isFullscreen() {
        return false;
    }

    /** Whether the card at {@code position} spans the page width. */
    default boolean isFullWidth(int position) {
        return false;
    }

    /** Whether the card can be swiped away sideways. */
    default boolean isSwipeable() {
        return false;
    }

    /** Tells the card whether its page is the one on screen; returns whether it cares. */
    default boolean setActive(boolean active) {
        // False: a plain card does nothing with page activity.
        return false;
    }
}
