/*
 * All pages move by one shared offset. updatePages shifts the current page by -offset and
 * otherPage one page size beyond it, and shows a pull page only when no neighbour is drawn.
 * Touches pass through startTouch, checkSlop and dragTo, then endDrag, which calls setCurrentPage.
 * setCurrentPage swaps current at once and shifts offset so nothing jumps. settle then animates
 * offset to 0, and rest clears otherPage and repopulates. populate keeps the pages in range plus
 * otherPage, and state listeners hear DRAGGING, SETTLING and IDLE as these steps run.
 */
package flipboard.flip

import android.animation.Animator
import flipboard.app.flipping.FlipEventBus
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.database.DataSetObserver
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import pager.PagerAdapterBase
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign

/**
 * The section pager: shows one full-size page of a [PagerAdapterBase] at a time and moves to the
 * next or previous page when dragged along [orientation] (left/right when HORIZONTAL, up/down when
 * VERTICAL), or to any page through [setCurrentPage].
 *
 * Pages within [setOffscreenPageLimit] of the current one are kept instantiated; the adapter's
 * instantiateItem hands each page view back through [addPage]. Dragging back from the first page
 * reveals the header pull page, dragging on from the last page the footer pull page, and their
 * [PageScrollListener] hears how far they were pulled.
 */
class FlipView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {

    enum class Orientation { HORIZONTAL, VERTICAL }

    enum class State { IDLE, DRAGGING, SETTLING }

    interface PageScrollListener {
        /** [amount] is the pulled distance divided by the pull page's size, so it can pass 1. */
        fun onPull(amount: Float)

        fun onRelease(amount: Float)
    }

    /** A page held for an adapter position: the adapter's object and the view it added. */
    private class Page(val obj: Any, val view: View?, var position: Int)

    var orientation: Orientation = Orientation.HORIZONTAL
        set(value) {
            // Translations set along the old axis are cleared. requestLayout re-measures the pull
            // pages, whose size depends on the axis.
            if (field != value) {
                field = value
                for (i in 0 until childCount) {
                    getChildAt(i).translationX = 0f
                    getChildAt(i).translationY = 0f
                }
                requestLayout()
            }
        }

    /** The page shown now. Setting it jumps there without animation. */
    var currentPageIndex: Int
        get() = current
        set(value) = setCurrentPage(value, false)

    /** Same as [currentPageIndex]. */
    val currentIndex: Int
        get() = current

    var state: State = State.IDLE
        private set

    private var pagerAdapter: PagerAdapterBase? = null
    private val pages = mutableListOf<Page>()
    /**
     * The adapter position shown; 0 when the adapter is empty.
     */
    private var current = 0
    /**
     * Never below 1 (setOffscreenPageLimit clamps it), so both neighbours of the current page are
     * always held.
     */
    private var offscreenLimit = 1

    /** How far the pages are moved towards the next page, in pixels; 0 when resting. */
    private var offset = 0f

    /** The page drawn beside the current one while dragging or settling. */
    private var otherPage: Page? = null
    /**
     * Non-null only while a settle is running; endDrag uses this to tell whether a pull listener
     * already moved the pager.
     */
    private var animator: ValueAnimator? = null

    private var header: View? = null
    private var headerListener: PageScrollListener? = null
    private var footer: View? = null
    private var footerListener: PageScrollListener? = null

    private val pageChangedListeners = mutableListOf<(Int, Any?) -> Unit>()
    private val stateListeners = mutableListOf<(State) -> Unit>()

    // The position whose instantiateItem is running, and the view it handed to addPage.
    private var instantiating = -1
    private var addedView: View? = null

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    // Like ViewPager, a flick must be faster than 400dp/s to flip a page dragged less than a third.
    private val minFlingVelocity = max(ViewConfiguration.get(context).scaledMinimumFlingVelocity.toFloat(), 400 * resources.displayMetrics.density)
    private var velocityTracker: VelocityTracker? = null
    private var dragging = false
    /**
     * downMain and downCross are the down point along and across the axis. dragAnchor is where the
     * drag passed the slop, so offset counts from there rather than jumping by the slop distance.
     */
    private var downMain = 0f
    private var downCross = 0f
    private var dragAnchor = 0f

    /**
     * Registered in setAdapter, so the adapter's change notifications reach dataSetChanged.
     */
    private val observer = object : DataSetObserver() {
        override fun onChanged() = dataSetChanged()
    }

    private val horizontal: Boolean
        get() = orientation == Orientation.HORIZONTAL

    fun setAdapter(adapter: PagerAdapterBase?) {
        // end() runs the settle's end listener, which repopulates, before the old pages are
        // destroyed.
        animator?.end()
        pagerAdapter?.let { old ->
            old.unregisterDataSetObserver(observer)
            // Iterates over a copy because destroyPage removes from pages.
            pages.toList().forEach { destroyPage(old, it) }
        }
        pagerAdapter = adapter
        current = 0
        offset = 0f
        otherPage = null
        adapter?.registerDataSetObserver(observer)
        populate()
    }

    fun setOffscreenPageLimit(limit: Int) {
        // For example, 0 or a negative limit becomes 1.
        offscreenLimit = max(limit, 1)
        populate()
    }

    /** Called by the adapter's instantiateItem with the page's view; [animate] fades in a page shown at rest. */
    fun addPage(view: View, animate: Boolean) {
        // A view added outside instantiateItem is only attached. instantiatePage can still find it
        // by scanning the children.
        if (instantiating >= 0) {
            addedView = view
        }
        if (view.parent !== this) {
            addView(view)
        }
        // The fade runs only for the current page at rest in a laid-out pager. Pages filled in
        // while dragging or off screen appear without it.
        if (animate && instantiating == current && offset == 0f && !dragging && isLaidOut) {
            view.alpha = 0f
            view.animate().alpha(1f).setDuration(FADE_MS).start()
        }
    }

    /** Shows page [index] (clamped to the adapter), sliding to it when [animate]. */
    fun setCurrentPage(index: Int, animate: Boolean) {
        // For example, index 7 with 5 pages shows page 4. With no adapter or no pages, the target
        // is 0.
        val target = index.coerceIn(0, max((pagerAdapter?.count ?: 0) - 1, 0))
        // This is cancel, not end. The flag set in settle's cancel handler keeps the old animation
        // from resting and zeroing offset under the new move.
        animator?.cancel()
        animator = null
        dragging = false
        val old = current
        if (target != old) {
            // The old page stays beside the new one until the move settles.
            val oldPage = pageAt(old)
            // Only the sign is used, so any jump slides by one page. At rest on page 2 with 1000
            // px pages, jumping to 5 sets offset to -1000. The new page is drawn at +1000 and old
            // page 2 at 0, and settling slides both left. After a 400 px forward drag, offset
            // becomes -600, which matches where the drag left them.
            offset -= (target - old).sign * pageSize()
            current = target
            otherPage = oldPage
            populate()
            // Posted for every page change, animated or not, including the one that ends a drag.
            FlipEventBus.post(FlipEventBus.FlipEvent(FlipEventBus.Type.FLIP_STARTED))
            dispatchPageChanged()
        }
        // When the page changed, listeners hear IDLE even if the state already was IDLE, as with a
        // jump without animation.
        settle(animate, target != old)
    }

    /** Adds [listener]; every listener set here is called (the section controller sets two). */
    fun setOnPageChangedListener(listener: (Int, Any?) -> Unit) {
        pageChangedListeners.add(listener)
    }

    fun addOnPageStateListener(listener: (State) -> Unit) {
        stateListeners.add(listener)
    }

    fun removeOnPageStateListener(listener: (State) -> Unit) {
        stateListeners.remove(listener)
    }

    fun setHeaderPullPage(view: View, listener: PageScrollListener?) {
        // Replacing a pull page removes the previous view; the listener is replaced with it.
        header?.let { removeView(it) }
        header = view
        headerListener = listener
        addPullPage(view)
    }

    fun setFooterPullPage(view: View, listener: PageScrollListener?) {
        footer?.let { removeView(it) }
        footer = view
        footerListener = listener
        addPullPage(view)
    }

    private fun addPullPage(view: View) {
        (view.parent as? ViewGroup)?.removeView(view)
        // Starts hidden; updatePages shows it only while it is being pulled.
        view.visibility = INVISIBLE
        addView(view)
        updatePages()
    }

    private fun pageAt(position: Int): Page? = pages.firstOrNull { it.position == position }

    private fun pageSize(): Int = if (horizontal) width else height

    /**
     * -1 for an empty adapter, so current (0) never equals it.
     */
    private fun lastIndex(): Int = (pagerAdapter?.count ?: 0) - 1

    /** Instantiates the pages in range of the current one and destroys the others. */
    private fun populate() {
        val adapter = pagerAdapter
        if (adapter != null) {
            // For example, current 5, limit 1 and 6 pages give 4..5. With 0 pages, last is -1 and
            // the range is empty.
            val first = max(current - offscreenLimit, 0)
            val last = min(current + offscreenLimit, adapter.count - 1)
            for (page in pages.toList()) {
                if (page.position !in first..last && page !== otherPage) {
                    destroyPage(adapter, page)
                }
            }
            for (position in first..last) {
                if (pageAt(position) == null) {
                    instantiatePage(adapter, position)
                }
            }
        }
        updatePages()
    }

    private fun instantiatePage(adapter: PagerAdapterBase, position: Int) {
        // Lets addPage recognize calls made from inside instantiateItem. The finally block resets
        // it even when the adapter throws.
        instantiating = position
        addedView = null
        val obj = try {
            adapter.instantiateItem(this, position)
        } finally {
            instantiating = -1
        }
        // The view handed to addPage is preferred; otherwise the first child that the adapter
        // claims for obj is used. A page can be left with no view, and updatePages skips such
        // pages.
        val view = addedView?.takeIf { adapter.isViewFromObject(it, obj) }
            ?: (0 until childCount).map { getChildAt(it) }.firstOrNull { adapter.isViewFromObject(it, obj) }
        addedView = null
        pages.add(Page(obj, view, position))
    }

    private fun destroyPage(adapter: PagerAdapterBase, page: Page) {
        pages.remove(page)
        // Clearing the reference keeps updatePages and pull from drawing a destroyed page.
        if (page === otherPage) {
            otherPage = null
        }
        adapter.destroyItem(this, page.position, page.obj)
        page.view?.let { if (it.parent === this) removeView(it) }
    }

    /** Moves held pages to their new positions, drops the gone ones, and keeps the current page if it moved back. */
    private fun dataSetChanged() {
        val adapter = pagerAdapter ?: return
        val count = adapter.count
        val old = current
        val currentPage = pageAt(old)
        var newCurrent = old
        val taken = HashSet<Int>()
        for (page in pages.toList()) {
            val position = when (val p = adapter.getItemPosition(page.obj)) {
                PagerAdapterBase.POSITION_UNCHANGED -> page.position
                PagerAdapterBase.POSITION_NONE -> -1
                else -> p
            }
            // A page is destroyed when its new position is out of range, or when an earlier page
            // in this pass already took that position.
            if (position !in 0 until count || !taken.add(position)) {
                destroyPage(adapter, page)
            } else {
                page.position = position
                // Pages removed before the current one keep it on screen; a page pushed back by new
                // ones (the loading page as the first items arrive) leaves its place to them.
                if (page === currentPage && position < old) {
                    // For example, with current 3 and two earlier pages removed, the current page
                    // moves to 1 and stays shown. If its position grows instead, current stays 3
                    // and whichever page now holds 3 is shown.
                    newCurrent = position
                }
            }
        }
        // The clamp covers a shrunken adapter; an empty one gives 0.
        current = newCurrent.coerceIn(0, max(count - 1, 0))
        populate()
        if (current != old) {
            dispatchPageChanged()
        }
    }

    /** Slides [offset] back to 0, then rests. [notifyIdle] reports IDLE even if the state already was. */
    private fun settle(animate: Boolean, notifyIdle: Boolean) {
        // A pager not yet laid out (size 0), or one with no offset, rests at once without an
        // animation.
        if (!animate || offset == 0f || pageSize() == 0) {
            offset = 0f
            rest(notifyIdle)
            return
        }
        changeState(State.SETTLING)
        val anim = ValueAnimator.ofFloat(offset, 0f)
        anim.duration = SETTLE_MS
        anim.interpolator = DecelerateInterpolator()
        // Each frame moves offset toward 0 and repositions the pages from it.
        anim.addUpdateListener {
            offset = it.animatedValue as Float
            updatePages()
        }
        anim.addListener(object : AnimatorListenerAdapter() {
            // Set only by cancel(). end() still reaches onAnimationEnd with this false, so ending
            // a settle rests the pager.
            private var canceled = false

            override fun onAnimationCancel(animation: Animator) {
                canceled = true
            }

            override fun onAnimationEnd(animation: Animator) {
                if (!canceled) {
                    animator = null
                    offset = 0f
                    rest(true)
                }
            }
        })
        animator = anim
        anim.start()
    }

    private fun rest(notifyIdle: Boolean) {
        // otherPage is cleared before populate so the old page can be destroyed once it is out of
        // range.
        otherPage = null
        populate()
        changeState(State.IDLE, notifyIdle)
    }

    private fun changeState(newState: State, always: Boolean = false) {
        if (newState == state && !always) {
            return
        }
        state = newState
        // Copies are iterated so a listener may add or remove listeners while being called.
        for (listener in stateListeners.toList()) {
            listener(newState)
        }
    }

    private fun dispatchPageChanged() {
        val obj = pageAt(current)?.obj
        for (listener in pageChangedListeners.toList()) {
            listener(current, obj)
        }
    }

    /** Shows the current page, the page beside it and a pull page, moved by [offset]; hides the rest. */
    private fun updatePages() {
        val size = pageSize().toFloat()
        for (page in pages) {
            val view = page.view ?: continue
            place(view, when {
                page.position == current -> -offset
                // For example, with 1000 px pages and offset 400 toward the next page, the current
                // page sits at -400 and the next page at 600.
                page === otherPage -> -offset + (page.position - current).sign * size
                else -> null
            })
        }
        // otherPage is null only past the first or last page, because pageAt finds nothing beyond
        // the adapter. A pull page can show only then.
        val pulling = otherPage == null
        // A pull page slides in from its edge and stays there once fully shown.
        header?.let { place(it, if (pulling && offset < 0 && current == 0) min(-offset - extent(it), 0f) else null) }
        // The footer is laid out at the trailing edge and mirrors the header: it slides in from
        // there as offset grows.
        footer?.let { place(it, if (pulling && offset > 0 && current == lastIndex()) max(extent(it) - offset, 0f) else null) }
    }

    private fun place(view: View, shift: Float?) {
        if (shift == null) {
            view.visibility = INVISIBLE
            return
        }
        view.visibility = VISIBLE
        view.translationX = if (horizontal) shift else 0f
        view.translationY = if (horizontal) 0f else shift
    }

    /**
     * At least 1, so pull never divides by zero before the pull page is laid out.
     */
    private fun extent(view: View): Float = max(if (horizontal) view.width else view.height, 1).toFloat()

    /** The pull page's listener and pulled amount while a pull page shows, else null. */
    private fun pull(): Pair<PageScrollListener?, Float>? {
        if (otherPage != null) {
            return null
        }
        return when {
            // For example, with a 200 px header and offset -300, the amount is 1.5.
            offset < 0 && current == 0 && header != null -> headerListener to -offset / extent(header!!)
            offset > 0 && current == lastIndex() && footer != null -> footerListener to offset / extent(footer!!)
            else -> null
        }
    }

    private fun main(ev: MotionEvent) = if (horizontal) ev.x else ev.y

    private fun cross(ev: MotionEvent) = if (horizontal) ev.y else ev.x

    /** Whether a drag towards the next page (or the previous one when [forward] is false) can move. */
    private fun canMove(forward: Boolean): Boolean =
        if (forward) current < lastIndex() || footer != null else current > 0 || header != null

    private fun startTouch(ev: MotionEvent) {
        // A touch during a flip finishes it first.
        animator?.end()
        downMain = main(ev)
        downCross = cross(ev)
        dragging = false
    }

    private fun checkSlop(ev: MotionEvent) {
        val distance = main(ev) - downMain
        // The movement must pass the slop, run more along the axis than across it, and head where
        // canMove allows. A negative distance, with the finger moving toward the start, means
        // toward the next page.
        if (abs(distance) > touchSlop && abs(distance) > abs(cross(ev) - downCross) && canMove(distance < 0)) {
            dragging = true
            dragAnchor = main(ev)
            // Once dragging, the parent is asked not to take the gesture away.
            parent?.requestDisallowInterceptTouchEvent(true)
            changeState(State.DRAGGING)
            FlipEventBus.post(FlipEventBus.FlipEvent(FlipEventBus.Type.FLIP_STARTED))
        }
    }

    private fun dragTo(ev: MotionEvent) {
        val size = pageSize().toFloat()
        // For example, on the last page with no footer, max is 0, so a forward drag stays at 0.
        val max = if (canMove(true)) size else 0f
        val min = if (canMove(false)) -size else 0f
        // Offset grows as the finger moves back from the anchor, and the clamp holds it to one
        // page.
        offset = (dragAnchor - main(ev)).coerceIn(min, max)
        // Picks the neighbour by the sign of offset. Past an end, pageAt finds nothing, which lets
        // a pull page show.
        otherPage = if (offset == 0f) null else pageAt(current + offset.sign.toInt())
        updatePages()
        pull()?.let { (listener, amount) -> listener?.onPull(amount) }
    }

    /** Flips when dragged past a third of the page or flung, pulls release, anything else snaps back. */
    private fun endDrag(velocity: Float) {
        dragging = false
        val pull = pull()
        if (pull != null) {
            pull.first?.onRelease(pull.second)
            // The listener may already have moved the pager.
            if (animator == null) {
                settle(true, false)
            }
            return
        }
        // For example, with 1000 px pages a 334 px drag flips. A 100 px forward drag flips only if
        // the velocity is below -minFlingVelocity, which is -800 px/s at density 2.0.
        val third = pageSize() / 3f
        val target = when {
            offset > third || (offset > 0 && velocity < -minFlingVelocity) -> current + 1
            offset < -third || (offset < 0 && velocity > minFlingVelocity) -> current - 1
            else -> current
        }
        // A target equal to current also goes through here, which settles offset back to 0.
        setCurrentPage(target, true)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Created on the first event and recycled in onDetachedFromWindow. Every event is recorded
        // before children see it, so a drag taken over from a child still has its velocity.
        val tracker = velocityTracker ?: VelocityTracker.obtain().also { velocityTracker = it }
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            tracker.clear()
        }
        tracker.addMovement(ev)
        return super.dispatchTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> startTouch(ev)
            MotionEvent.ACTION_MOVE -> if (!dragging) checkSlop(ev)
        }
        // Returning true once the slop is passed takes the rest of the gesture from the child.
        return dragging
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (pagerAdapter == null) {
            return false
        }
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> startTouch(ev)
            MotionEvent.ACTION_MOVE -> {
                if (!dragging) {
                    checkSlop(ev)
                }
                if (dragging) {
                    dragTo(ev)
                }
            }
            MotionEvent.ACTION_UP -> if (dragging) {
                val tracker = velocityTracker
                // Units of 1000 give pixels per second, the same unit as minFlingVelocity.
                tracker?.computeCurrentVelocity(1000)
                endDrag(if (tracker == null) 0f else if (horizontal) tracker.xVelocity else tracker.yVelocity)
            }
            // A canceled gesture ends as a release with no velocity, so only the drag distance
            // decides.
            MotionEvent.ACTION_CANCEL -> if (dragging) endDrag(0f)
        }
        // Always true, so later move and up events keep arriving here.
        return true
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = getDefaultSize(suggestedMinimumWidth, widthMeasureSpec)
        val height = getDefaultSize(suggestedMinimumHeight, heightMeasureSpec)
        setMeasuredDimension(width, height)
        val widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
        val heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child === header || child === footer) {
                // Pull pages take their own size along the axis and the full size across it.
                val lp = child.layoutParams
                child.measure(
                    getChildMeasureSpec(widthSpec, 0, if (horizontal) lp.width else LayoutParams.MATCH_PARENT),
                    getChildMeasureSpec(heightSpec, 0, if (horizontal) LayoutParams.MATCH_PARENT else lp.height)
                )
            } else {
                // Every page is measured exactly to the pager's own size.
                child.measure(widthSpec, heightSpec)
            }
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val width = r - l
        val height = b - t
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val w = child.measuredWidth
            val h = child.measuredHeight
            // The footer sits at the trailing edge, everything else at the leading one.
            when {
                // For example, a 200 px wide footer in a 1080 px pager spans 880 to 1080.
                child === footer && horizontal -> child.layout(width - w, 0, width, h)
                child === footer -> child.layout(0, height - h, w, height)
                else -> child.layout(0, 0, w, h)
            }
        }
        // A new size changes pageSize and the pull page extents, so all translations are
        // recomputed.
        updatePages()
    }

    override fun generateDefaultLayoutParams(): LayoutParams =
        LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

    override fun onDetachedFromWindow() {
        // Uses end() rather than cancel(), so the settle's end listener brings the pager to rest
        // before detaching.
        animator?.end()
        velocityTracker?.recycle()
        velocityTracker = null
        super.onDetachedFromWindow()
    }

    companion object {
        private const val SETTLE_MS = 300L
        private const val FADE_MS = 200L
    }
}
