/*
 * Measures and places a section header by hand: the options and follow buttons sit together from
 * the end edge, while the section avatar, title, author row and description stack down from the
 * top. setAvatarImage picks which avatar view is shown and whether the author row is, so it
 * changes what onMeasure and onLayout stack. bindFollowButton shows the follow button only when
 * the current user may follow the section, and callers set onOptionsClick to handle the options
 * button.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import extensions.setTextAndVisibility
import flipboard.gui.FollowButton
import flipboard.gui.ProfileBaseView
import flipboard.model.Image
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import resources.R

class SectionContentGuideHeaderView(
    context: Context,
    attrs: AttributeSet
) : ProfileBaseView(context, attrs) {

    /**
     * Used both as top and bottom padding and as the follow button's margin while the options
     * button is hidden.
     */
    private val paddingPx = resources.getDimensionPixelSize(R.dimen.section_content_guide_header_padding)
    private val optionsView: View
    private val followButton: FollowButton
    private val sectionAvatar: ImageView
    private val titleView: TextView
    private val authorRow: View
    private val authorAvatar: ImageView
    private val authorName: TextView
    private val descriptionView: TextView
    private var avatarDisplayType: AvatarDisplayType

    /**
     * The listener set in init calls whatever is assigned here at click time, so reassigning needs
     * no new listener.
     */
    var onOptionsClick: (View) -> Unit

    init {
        // The layout must be inflated before the findViewById lookups below, which expect these
        // ids in it.
        LayoutInflater.from(getContext()).inflate(R.layout.section_content_guide_header, this)
        setPadding(0, paddingPx, 0, paddingPx)

        optionsView = findViewById(R.id.section_content_guide_header_options)
        followButton = findViewById(R.id.section_content_guide_header_follow)
        sectionAvatar = findViewById(R.id.section_content_guide_header_section_avatar)
        titleView = findViewById(R.id.section_content_guide_header_title)
        authorRow = findViewById(R.id.section_content_guide_header_author_row)
        authorAvatar = findViewById(R.id.section_content_guide_header_author_avatar)
        authorName = findViewById(R.id.section_content_guide_header_author_name)
        descriptionView = findViewById(R.id.section_content_guide_header_description)

        avatarDisplayType = AvatarDisplayType.SMALL_INLINE
        onOptionsClick = {}

        optionsView.setOnClickListener { onOptionsClick(it) }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var height = paddingTop + paddingBottom

        // The options button is measured first because its width goes into horizontalUsed below.
        measureChildView(optionsView, widthMeasureSpec, heightMeasureSpec)
        // The follow button only gets margins while the options button is hidden
        val followParams = followButton.layoutParams as ViewGroup.MarginLayoutParams
        val followMargin = if (optionsView.visibility == View.VISIBLE) 0 else paddingPx
        // Margins are set before the follow button is measured so its size with margins includes
        // them; e.g. with options hidden and 16 px padding, 32 px is added to its width.
        followParams.setMargins(followMargin, followMargin, followMargin, followMargin)
        measureChildView(followButton, widthMeasureSpec, heightMeasureSpec)

        // The avatar, title and author row are measured with the buttons' width already taken, so
        // they leave room beside them; the description is measured against the full width.
        val horizontalUsed = getMeasuredWidthWithMargins(optionsView) + getMeasuredWidthWithMargins(followButton)

        measureChildWithMargins(sectionAvatar, widthMeasureSpec, horizontalUsed, heightMeasureSpec, 0)
        // Only the stacked column adds to the height; the buttons sit beside its top.
        height += getMeasuredHeightWithMargins(sectionAvatar)

        measureChildWithMargins(titleView, widthMeasureSpec, horizontalUsed, heightMeasureSpec, 0)
        height += getMeasuredHeightWithMargins(titleView)

        measureChildWithMargins(authorRow, widthMeasureSpec, horizontalUsed, heightMeasureSpec, 0)
        height += getMeasuredHeightWithMargins(authorRow)

        measureChildView(descriptionView, widthMeasureSpec, heightMeasureSpec)
        height += getMeasuredHeightWithMargins(descriptionView)

        // The width is always the spec's size, whatever its mode.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var top = paddingTop
        val bottom = b - t - paddingBottom
        val left = paddingLeft
        val right = r - l - paddingRight

        val isRtl = layoutDirection == LAYOUT_DIRECTION_RTL

        // Starts at the right edge in left-to-right and the left edge in right-to-left; the value
        // layoutChildHorizontally returns moves the position on so the follow button goes beside
        // the options view.
        var optionsLeft = if (isRtl) left else right
        optionsLeft += layoutChildHorizontally(optionsView, optionsLeft, top, bottom, Gravity.TOP, isRtl)

        // With options showing, the follow button is centred on the options view's height;
        // otherwise it is top-aligned within the padded area.
        if (optionsView.visibility == View.VISIBLE) {
            layoutChildHorizontally(followButton, optionsLeft, optionsView.top, optionsView.bottom, Gravity.CENTER_VERTICAL, isRtl)
        } else {
            layoutChildHorizontally(followButton, optionsLeft, top, bottom, Gravity.TOP, isRtl)
        }

        // Each call returns the space the child took, which moves top down so the next child
        // stacks beneath it.
        top += layoutChildVertically(sectionAvatar, top, left, right, Gravity.START)
        top += layoutChildVertically(titleView, top, left, right, Gravity.START)
        top += layoutChildVertically(authorRow, top, left, right, Gravity.START)
        layoutChildVertically(descriptionView, top, left, right, Gravity.START)
    }

    fun setTitle(title: CharSequence?) {
        titleView.text = title
    }

    /**
     * HIDDEN hides both avatar slots; SMALL_INLINE shows the author row with its name and small
     * avatar; LARGE_TOP shows only the large section avatar. Either shown avatar is loaded as a
     * circle with a placeholder.
     */
    fun setAvatarImage(avatarDisplayType: AvatarDisplayType, image: Image? = null, name: CharSequence? = null) {
        this.avatarDisplayType = avatarDisplayType

        if (avatarDisplayType == AvatarDisplayType.HIDDEN) {
            sectionAvatar.visibility = View.GONE
            authorRow.visibility = View.GONE
        } else {
            val avatar = if (avatarDisplayType == AvatarDisplayType.SMALL_INLINE) {
                sectionAvatar.visibility = View.GONE
                authorRow.visibility = View.VISIBLE
                authorName.setTextAndVisibility(name)
                authorAvatar
            } else {
                sectionAvatar.visibility = View.VISIBLE
                authorRow.visibility = View.GONE
                sectionAvatar
            }

            ImageLoader.from(context)
                .circle()
                .placeholder(R.drawable.avatar_placeholder)
                .load(image)
                .into(avatar)
        }
    }

    fun setAvatarUrl(avatarDisplayType: AvatarDisplayType, avatarUrl: String?, name: CharSequence?) {
        // A null URL passes on a null image.
        val image = avatarUrl?.let { Image(url = it) }
        setAvatarImage(avatarDisplayType, image, name)
    }

    fun setDescription(description: CharSequence?) {
        descriptionView.setTextAndVisibility(description)
    }

    fun setOptionsButtonVisibility(visible: Boolean) {
        // GONE rather than INVISIBLE, so onMeasure gives the follow button margins and onLayout
        // top-aligns it.
        optionsView.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun bindFollowButton(section: Section, onShowPersonalizeSheet: (() -> Unit)) {
        val user = FlipboardManager.instance.currentUser()

        // Read-only users get no follow button, even for sections that can be followed.
        val canFollow = section.canBeFollowedBy(user) && !user.isReadOnly()
        followButton.visibility = if (canFollow) View.VISIBLE else View.GONE

        if (canFollow) {
            // Binds the button to the user's own instance of the section, found by remoteId, and
            // falls back to the given section.
            val userSection = user.findSectionById(section.remoteId) ?: section
            followButton.setSection(userSection)
            followButton.feedId = userSection.remoteId
            followButton.setFrom("fast_section_switcher")
            followButton.onShowPersonalizeSheet = onShowPersonalizeSheet
        }
    }

    enum class AvatarDisplayType {
        HIDDEN,
        SMALL_INLINE,
        LARGE_TOP
    }
}
