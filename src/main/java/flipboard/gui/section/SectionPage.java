/*
 * Measures and lays out the children by hand: the header at the top, an optional ad or content
 * view behind the items, and one view per FeedItemView2 holder. itemFrames derives each item's
 * rectangle from the group's template through SectionPageHelper.areaRects. onMeasure and onLayout
 * both call it with the same inputs, so sizes and positions agree. Page-kind flags set before
 * bindHeader decide the header's menu, inversion and overlap. After the children draw, drawScores
 * numbers the items of numbered pages.
 */
package flipboard.gui.section;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.flipboard.data.models.ValidSectionLink;

import java.util.ArrayList;
import java.util.List;

import flipboard.app.R;
import flipboard.gui.section.item.FeedItemView2;
import flipboard.model.FeedItem;
import flipboard.service.Section;
import flipboard.space.SubsectionBarModels;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import ui.ViewPool;

/**
 * One flip page of a section: the section header on top and the item views of its {@link Group}
 * laid out in the areas of the group's template. On a full-bleed page the items start at the top
 * edge and the header lies over them; otherwise the items fill the space below the header, with a
 * gap between them.
 */
public class SectionPage extends ViewGroup {
    /**
     * Gap between neighbouring items in dp; each inner edge gives up half of it.
     */
    private static final int GAP_DP = 6;
    /**
     * Outer margin in dp on every side of the item box when full margin is on.
     */
    private static final int FULL_MARGIN_DP = 16;

    private Group group;
    protected final Section section;
    @Nullable protected final Section parentSection;
    @Nullable protected final SectionViewUsageTracker usageTracker;
    protected final String navFrom;
    @Nullable private SectionHeaderView headerView;
    private final List<FeedItemView2> itemViewHolders = new ArrayList<>();
    @Nullable private View adView;
    /**
     * Its text size is 12 dp in pixels, so density 3 gives 36 px.
     */
    private final Paint scorePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private boolean fullBleed;
    private boolean imagePage;
    private boolean videoPage;
    private boolean sectionTilePage;
    private boolean audioPage;
    private boolean magazineCoverPage;
    private boolean firstPageInFeed;
    private boolean fullMargin;
    private boolean specialPage;
    private boolean profilePage;

    public SectionPage(Context context, Group group, Section section, @Nullable Section parentSection,
                       @Nullable SectionViewUsageTracker usageTracker, String navFrom) {
        super(context);
        this.group = group;
        this.section = section;
        this.parentSection = parentSection;
        this.usageTracker = usageTracker;
        this.navFrom = navFrom;
        setWillNotDraw(false);
        setBackgroundColor(Color.WHITE);
        headerView = new SectionHeaderView(context);
        // A page shown inside a parent section is titled with the parent's title.
        headerView.setTitle(SectionPageHelper.title(parentSection != null ? parentSection : section));
        // The header is the first child here, and later item views are inserted before it so it
        // stays last and draws on top.
        addView(headerView);
        scorePaint.setTextSize(12 * getResources().getDisplayMetrics().density);
    }

    public Group getGroup() {
        return group;
    }

    /** Lets a placeholder page stand for another placeholder group (the end page). */
    protected void setGroup(Group group) {
        this.group = group;
    }

    @Nullable
    public SectionHeaderView getHeaderView() {
        return headerView;
    }

    /**
     * Puts a toolbar into the header: the section title (a tap opens the masthead: switcher or
     * info), the section menu (items R.id.menu_*) and a tap on the bar itself goes back to the
     * first page. Subsection links, when given, get their bar under the toolbar.
     */
    public void bindHeader(View.OnClickListener mastheadClickListener, Toolbar.OnMenuItemClickListener menuItemClickListener,
                           View.OnClickListener upClickListener, boolean isProfile, boolean isEditable, ViewPool viewPool,
                           @Nullable List<ValidSectionLink> subsectionLinks, @Nullable SubsectionBarModels.SubsectionBarData barData,
                           @Nullable Function1<? super ValidSectionLink, Unit> onSubsectionSelected) {
        if (headerView == null) {
            return;
        }
        Toolbar toolbar = new Toolbar(getContext());
        toolbar.inflateMenu(R.menu.section_toolbar_menu);
        Menu menu = toolbar.getMenu();
        // Follow and compose state come from the parent section when there is one, as the title
        // does.
        Section menuSection = parentSection != null ? parentSection : section;
        MenuItem follow = menu.findItem(R.id.menu_follow);
        if (follow != null) {
            // Follow is offered only outside profiles and only for sections the user does not
            // already follow.
            follow.setVisible(!isProfile && !SectionPageHelper.isFollowing(menuSection));
        }
        MenuItem compose = menu.findItem(R.id.menu_compose);
        if (compose != null) {
            compose.setVisible(isEditable || SectionPageHelper.isCommunity(menuSection));
        }
        MenuItem viewProfile = menu.findItem(R.id.menu_view_profile);
        if (viewProfile != null) {
            viewProfile.setVisible(!isProfile);
        }
        // Runs after the choices above and overrides them: a special page shows only search and
        // scroll-to-top.
        if (specialPage) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                item.setVisible(item.getItemId() == R.id.menu_search || item.getItemId() == R.id.menu_scroll_to_top);
            }
        }
        toolbar.setOnMenuItemClickListener(menuItemClickListener);
        toolbar.setOnClickListener(upClickListener);
        headerView.getTitleView().setOnClickListener(mastheadClickListener);
        // Must come before the bar is inserted, so that index 1 falls between the toolbar and the
        // separator.
        headerView.setToolbar(toolbar);
        View bar = SectionPageHelper.subsectionBar(getContext(), menuSection, subsectionLinks, barData, onSubsectionSelected);
        if (bar != null) {
            headerView.addView(bar, 1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        // Keeps any inversion already applied and forces it on a magazine cover.
        headerView.setInverted(headerView.isInverted() || magazineCoverPage);
        // The header has grown, so the item frames below it must be recomputed.
        requestLayout();
    }

    /** Binds every item view to its item, in page order. */
    public void refreshItemViews() {
        List<FeedItem> items = group.getItems();
        for (int i = 0; i < itemViewHolders.size(); i++) {
            // Holders beyond the group's items are bound to null.
            FeedItem item = i < items.size() ? items.get(i) : null;
            SectionPageHelper.bind(itemViewHolders.get(i), parentSection, section, item);
        }
    }

    public void addItemViewHolder(FeedItemView2 itemView) {
        itemViewHolders.add(itemView);
        View view = SectionPageHelper.itemView(itemView);
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        // Inserting at the header's index keeps the header above every item view, which a
        // full-bleed page needs because the header lies over the items.
        addView(view, indexOfChild(headerView) >= 0 ? indexOfChild(headerView) : getChildCount());
    }

    /** The ad of an ad page, filling the whole page. */
    public void setAdView(View adView) {
        if (this.adView != null) {
            removeView(this.adView);
        }
        this.adView = adView;
        // Index 0 puts it below the header and the items in drawing order.
        addView(adView, 0);
    }

    /** A view filling the page below the header (placeholder pages use it for their content). */
    protected void setPageContent(View view) {
        // Shares the ad slot, so setting content replaces any ad and a later ad replaces the
        // content.
        setAdView(view);
    }

    public void setupSpecialPage() {
        specialPage = true;
    }

    public void setupProfilePage() {
        profilePage = true;
        if (headerView != null) {
            headerView.hideTitle();
        }
    }

    public void enableFullBleed() {
        setFullBleed(true);
    }

    public boolean isFullBleed() {
        return fullBleed;
    }

    public void setFullBleed(boolean fullBleed) {
        this.fullBleed = fullBleed;
        requestLayout();
    }

    public boolean isImagePage() {
        return imagePage;
    }

    public void setImagePage(boolean imagePage) {
        this.imagePage = imagePage;
    }

    public boolean isVideoPage() {
        return videoPage;
    }

    public void setVideoPage(boolean videoPage) {
        this.videoPage = videoPage;
    }

    public boolean isSectionTilePage() {
        return sectionTilePage;
    }

    public void setSectionTilePage(boolean sectionTilePage) {
        this.sectionTilePage = sectionTilePage;
    }

    public boolean isAudioPage() {
        return audioPage;
    }

    public void setAudioPage(boolean audioPage) {
        this.audioPage = audioPage;
    }

    public boolean isMagazineCoverPage() {
        return magazineCoverPage;
    }

    /** The first page of a magazine is its cover: the header lies over it, light on dark. */
    public void setMagazineCoverPage(boolean magazineCoverPage) {
        this.magazineCoverPage = magazineCoverPage;
        // Turning the flag off does not undo full bleed, inversion or the hidden separator.
        if (magazineCoverPage) {
            setFullBleed(true);
            if (headerView != null) {
                headerView.setInverted(true);
                headerView.setSeparatorAlwaysHidden(true);
            }
        }
    }

    public boolean isFirstPageInFeed() {
        return firstPageInFeed;
    }

    public void setFirstPageInFeed(boolean firstPageInFeed) {
        this.firstPageInFeed = firstPageInFeed;
    }

    public void setFullMargin(boolean fullMargin) {
        this.fullMargin = fullMargin;
        requestLayout();
    }

    /**
     * A dark page (true) gets a black background and a light header. Returns whether the page is
     * now inverted, which its item views follow.
     */
    public boolean applyHeaderBackground(boolean dark) {
        // False changes nothing and returns false, so the item views stay light.
        if (dark) {
            setBackgroundColor(Color.BLACK);
            if (headerView != null) {
                headerView.setInverted(true);
                headerView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
        return dark;
    }

    public void setHeaderBackground(int color) {
        if (headerView != null) {
            headerView.setBackgroundColor(color);
            // The header text turns light on a dark background.
            headerView.setInverted(isDark(color));
        }
    }

    public void hideTitleView() {
        if (headerView != null) {
            headerView.hideTitle();
        }
    }

    public void setAlwaysHideSeperator(boolean hide) {
        if (headerView != null) {
            headerView.setSeparatorAlwaysHidden(hide);
        }
    }

    private static boolean isDark(int color) {
        // Weighted luminance on a 0–255 scale: pure blue (0, 0, 255) gives about 29 and counts as
        // dark, while grey (200, 200, 200) gives 200 and does not.
        double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return luminance < 128;
    }

    private boolean isPortrait() {
        // Any orientation other than landscape, including an undefined one, counts as portrait.
        return getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private int headerHeight() {
        // A full-bleed page reports height 0, so the items start at the top edge under the header.
        if (headerView == null || headerView.getVisibility() == GONE || fullBleed) {
            return 0;
        }
        return headerView.getMeasuredHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The page takes the sizes it is given whatever the spec mode, so it expects exact specs
        // from a pager.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        if (headerView != null && headerView.getVisibility() != GONE) {
            // The header may use up to the whole page height and is measured first, because
            // headerHeight reads its measured height.
            headerView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        }
        int top = headerHeight();
        int contentHeight = Math.max(0, height - top);
        if (adView != null) {
            // The ad or content view fills exactly the space below the header.
            adView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
        }
        int[][] frames = itemFrames(width, contentHeight, top);
        for (int i = 0; i < itemViewHolders.size(); i++) {
            View view = SectionPageHelper.itemView(itemViewHolders.get(i));
            int[] f = frames[i];
            view.measure(MeasureSpec.makeMeasureSpec(f[2] - f[0], MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(f[3] - f[1], MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        if (headerView != null && headerView.getVisibility() != GONE) {
            headerView.layout(0, 0, width, headerView.getMeasuredHeight());
        }
        int top = headerHeight();
        if (adView != null) {
            // Its height comes from onMeasure, which sized it to the content height.
            adView.layout(0, top, width, top + adView.getMeasuredHeight());
        }
        // Same inputs as in onMeasure, so the item frames match the sizes just measured.
        int[][] frames = itemFrames(width, Math.max(0, height - top), top);
        for (int i = 0; i < itemViewHolders.size(); i++) {
            int[] f = frames[i];
            SectionPageHelper.itemView(itemViewHolders.get(i)).layout(f[0], f[1], f[2], f[3]);
        }
    }

    /**
     * Left, top, right and bottom of each item view: its template area scaled to the content box,
     * inset by half a gap on inner edges (none on a full-bleed page, a wide margin with full
     * margin). Items beyond the template's areas share the last area's frame.
     */
    private int[][] itemFrames(int width, int contentHeight, int top) {
        // Each item view gets a frame, even when the template has fewer areas than there are item
        // views.
        int count = itemViewHolders.size();
        int[][] frames = new int[count][];
        float[][] rects = SectionPageHelper.areaRects(group.getTemplate(), count, isPortrait());
        // Full bleed wins over full margin, so a full-bleed page has no outer margin.
        int outer = fullBleed ? 0 : (fullMargin ? dp(FULL_MARGIN_DP) : 0);
        int half = fullBleed ? 0 : dp(GAP_DP) / 2;
        int boxWidth = width - 2 * outer;
        int boxHeight = contentHeight - 2 * outer;
        for (int i = 0; i < count; i++) {
            // With no areas, an item fills the whole box.
            float[] rect = rects.length == 0 ? new float[]{0f, 0f, 1f, 1f} : rects[Math.min(i, rects.length - 1)];
            // Example: width 1080, content height 1600, top 200 and density 3 give half a gap of 9
            // px. The area (0.5, 0, 0.5, 0.5) then becomes left 540+9=549, right 1080 with no
            // inset at the right edge, top 200, and bottom 200+800-9=991.
            int left = outer + Math.round(rect[0] * boxWidth);
            int right = outer + Math.round((rect[0] + rect[2]) * boxWidth);
            int y0 = top + outer + Math.round(rect[1] * boxHeight);
            int y1 = top + outer + Math.round((rect[1] + rect[3]) * boxHeight);
            if (rect[0] > 0f) left += half;
            // 0.999 allows for float error when an area's edge sums to the page edge.
            if (rect[0] + rect[2] < 0.999f) right -= half;
            if (rect[1] > 0f) y0 += half;
            if (rect[1] + rect[3] < 0.999f) y1 -= half;
            // Max keeps widths and heights from going negative when insets exceed a tiny area.
            frames[i] = new int[]{left, y0, Math.max(left, right), Math.max(y0, y1)};
        }
        return frames;
    }

    @Override
    protected void dispatchDraw(@NonNull Canvas canvas) {
        super.dispatchDraw(canvas);
        // Runs after the children have drawn, so the numbers appear above the item views.
        drawScores(canvas, scorePaint);
    }

    /**
     * Numbers the items of a numbered page in their top corner, counting from the group's first
     * display number. Pages without numbering draw nothing.
     */
    public void drawScores(Canvas canvas, Paint textPaint) {
        // Numbers are drawn only on regular pages that use the numbered template in a section
        // whose layout is numbered.
        if (group.getPageType() != Group.PageType.REGULAR || !group.getTemplate().equals(GroupFactory.INSTANCE.numberedTemplate())
                || !SectionPageHelper.isNumbered(section)) {
            return;
        }
        textPaint.setColor(headerView != null && headerView.isInverted() ? Color.WHITE : Color.GRAY);
        for (int i = 0; i < itemViewHolders.size(); i++) {
            View view = SectionPageHelper.itemView(itemViewHolders.get(i));
            // Example: a group whose first display number is 11 labels its items 11, 12 and 13.
            String number = String.valueOf(group.getFirstItemDisplayNumber() + i);
            // The number sits 4 dp in from the item's left edge, and its baseline is one text size
            // below the item's top.
            canvas.drawText(number, view.getLeft() + dp(4), view.getTop() + textPaint.getTextSize(), textPaint);
        }
    }
}
