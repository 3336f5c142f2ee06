/*
 * A profile header that fills its avatar, name, username, follower count and bio either from the
 * user's "flipboard" account or from a Section's profile link. It also places its children by hand
 * in a vertical stack. onMeasure sums the child heights and works out the collapse distance and
 * the scale that would shrink the avatar to icon size. onLayout then works out how far the avatar
 * must move to sit centred on its placeholder. While the header is attached under an AppBarLayout,
 * the offset listener uses those values to pin the card and to scale and slide the avatar. Offsets
 * that arrive before the first measure and layout see scale 1 and zero translation.
 */
package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.appbar.AppBarLayout
import flipboard.gui.ProfileBaseView
import flipboard.gui.bindView
import flipboard.gui.lazyDimension
import flipboard.gui.section.SectionAvatars
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import resources.DimenRes
import resources.DrawableRes
import resources.IdRes
import resources.LayoutRes
import resources.StringRes
import utils.interpolate
import utils.setTextOrGone

class ProfileHeaderView(
    context: Context,
    attrs: AttributeSet,
) : ProfileBaseView(context, attrs) {
    /**
     * The spot the avatar moves to once the header has collapsed; it is laid out within the
     * minimumHeight band at the top.
     */
    private val avatarImageViewPlaceholder by bindView<View>(IdRes.profile_header_avatar_placeholder)

    private val avatarImageView by bindView<ImageView>(IdRes.profile_header_avatar)

    private val cardView by bindView<View>(IdRes.profile_header_card)

    private val nameTextView by bindView<TextView>(IdRes.profile_header_name)

    private val usernameAndFollowersCountLayout by bindView<View>(IdRes.profile_header_username_and_followers_count)

    private val usernameTextView by bindView<TextView>(IdRes.profile_header_username)

    private val followersCountSeparatorView by bindView<View>(IdRes.profile_header_followers_count_separator)

    private val followersCountTextView by bindView<TextView>(IdRes.profile_header_followers_count)

    private val bioTextView by bindView<TextView>(IdRes.profile_header_bio)

    private val profileAvatarSizeLazy = lazyDimension(DimenRes.profile_avatar_size)

    private val profileButtonsIconSizeLazy = lazyDimension(DimenRes.profile_buttons_icon_size)

    private val verifiedIconPaddingLazy = lazyDimension(DimenRes.verified_icon_padding)

    private val offsetChangedListener = OffsetChangedListener()

    /**
     * Set in onMeasure to minimumHeight minus the measured height, so it is zero or negative; for
     * example, 56 - 300 gives -244.
     */
    private var collapseDistance = 0F
    /**
     * The avatar scale when fully collapsed; it stays 1 until the avatar measures a non-zero
     * width.
     */
    private var iconScale = 1F
    /**
     * Pixel offsets, set in onLayout, that move the avatar's centre onto the placeholder's centre.
     */
    private var avatarTranslationX = 0
    private var avatarTranslationY = 0

    /**
     * Each getter truncates the resolved dimension to whole pixels.
     */
    private val profileAvatarSize get() = profileAvatarSizeLazy.value.toInt()

    private val profileButtonsIconSize get() = profileButtonsIconSizeLazy.value.toInt()

    private val verifiedIconPadding get() = verifiedIconPaddingLazy.value.toInt()

    /**
     * Clicks on the avatar, name or username call onProfileClickListener; clicks on the follower
     * count call onFollowersClickListener; a null listener ignores the click.
     */
    var onProfileClickListener: (() -> Unit)? = null
    var onFollowersClickListener: (() -> Unit)? = null

    init {
        // Inflating into this view creates the children that the id-bound properties below look
        // up.
        LayoutInflater.from(context).inflate(LayoutRes.profile_header_view, this)

        avatarImageView.setOnClickListener {
            onProfileClickListener?.invoke()
        }
        nameTextView.setOnClickListener {
            onProfileClickListener?.invoke()
        }
        usernameTextView.setOnClickListener {
            onProfileClickListener?.invoke()
        }
        followersCountTextView.setOnClickListener {
            onFollowersClickListener?.invoke()
        }
    }

    /**
     * With no account, name falls back to the default string, and username and bio pass null to
     * setTextOrGone.
     */
    fun bindAccount(context: Context) {
        val account = FlipboardManager.instance.user.getAccount("flipboard")
        val imageUrl = account?.imageUrl
        val name = if (account != null) account.name else context.getString(StringRes.default_profile_name)
        // The username gets an @ prefix, so "abc" becomes "@abc".
        val username = if (account != null) ("@" + account.username) else null
        val bio = account?.userService?.description

        // The placeholder shows while a remote image loads, and it is the only avatar when there
        // is no URL.
        val placeholderDrawable = SectionAvatars.createDefaultAvatar(context, account?.name, profileAvatarSize)
        if (imageUrl != null) {
            ImageLoader.with(context)
                .newRequest()
                .placeholder(placeholderDrawable)
                .loadUrl(imageUrl)
                .into(avatarImageView)
        } else {
            avatarImageView.setImageDrawable(placeholderDrawable)
        }

        nameTextView.setTextOrGone(name)
        usernameTextView.setTextOrGone(username)
        bioTextView.setTextOrGone(bio)
    }

    /**
     * The name comes from the section title; the avatar, username, bio and verified state come
     * from the profile section link, when there is one.
     */
    fun bindSection(section: Section) {
        val name = section.title
        val profile = section.meta.getProfileSectionLink()
        val image = profile?.image
        val verifiedType = profile?.verifiedType
        val username = if (profile != null) ("@" + profile.username) else null
        val bio = profile?.description

        val placeholderDrawable = SectionAvatars.createDefaultAvatar(context, name, profileAvatarSize)
        if (image != null) {
            ImageLoader.with(context)
                .newRequest()
                .placeholder(placeholderDrawable)
                .loadImage(image)
                .into(avatarImageView)
        } else {
            avatarImageView.setImageDrawable(placeholderDrawable)
        }

        nameTextView.setTextOrGone(name)
        // Any non-null verifiedType adds the badge at the end of the name; nothing here removes
        // the badge.
        if (verifiedType != null) {
            nameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, DrawableRes.ic_verified, 0)
            nameTextView.compoundDrawablePadding = verifiedIconPadding
        }

        usernameTextView.setTextOrGone(username)
        bioTextView.setTextOrGone(bio)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        ((parent as? AppBarLayout)?.addOnOffsetChangedListener(offsetChangedListener))
    }

    override fun onDetachedFromWindow() {
        ((parent as? AppBarLayout)?.removeOnOffsetChangedListener(offsetChangedListener))

        super.onDetachedFromWindow()
    }

    /**
     * Here paddingRight holds the x of the inner right edge, not the padding. The card takes the
     * same top as the avatar, so it sits behind the stack; the bio is last and adds nothing to
     * top.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val paddingLeft = paddingLeft
        val paddingTop = paddingTop
        val paddingRight = right - left - paddingRight

        var top = paddingTop

        with(ProfileBaseView) {
            layoutChild(cardView, top, paddingLeft, paddingRight, Gravity.CENTER_HORIZONTAL)
            top += layoutChild(avatarImageView, top, paddingLeft, paddingRight, Gravity.START)
            top += layoutChild(nameTextView, top, paddingLeft, paddingRight, Gravity.START)
            top += layoutChild(usernameAndFollowersCountLayout, top, paddingLeft, paddingRight, Gravity.START)
            layoutChild(bioTextView, top, paddingLeft, paddingRight, Gravity.START)
        }

        // In RTL the placeholder is anchored from the inner right edge instead of the left.
        val reverseLayout = layoutDirection == View.LAYOUT_DIRECTION_RTL
        val baseLeft = if (reverseLayout) paddingRight else paddingLeft

        with(ProfileBaseView) {
            // The placeholder spans the top minimumHeight band and is centred vertically in it,
            // where the collapsed bar sits.
            layoutChildFromEdge(avatarImageViewPlaceholder, baseLeft, 0, minimumHeight, Gravity.CENTER_VERTICAL, reverseLayout)
        }

        // LTR example: placeholder at left 16, width 40, and avatar at left 16, width 100, give 0
        // + (40 - 100) / 2 = -30, moving the avatar's centre from 66 to 36.
        avatarTranslationX = if (reverseLayout) {
            (avatarImageViewPlaceholder.right - avatarImageView.right) -
                (avatarImageViewPlaceholder.measuredWidth - avatarImageView.measuredWidth) / 2
        } else {
            (avatarImageViewPlaceholder.left - avatarImageView.left) +
                (avatarImageViewPlaceholder.measuredWidth - avatarImageView.measuredWidth) / 2
        }
        // Example: placeholder top 8, height 40, and avatar top 24, height 100, give -16 + -30 =
        // -46, moving the avatar's centre from 74 to 28.
        avatarTranslationY = (avatarImageViewPlaceholder.top -
            avatarImageView.top) + ((avatarImageViewPlaceholder.measuredHeight -
            avatarImageView.measuredHeight) / 2)
    }

    /**
     * Every child is measured with this view's own specs. The card and the placeholder are left
     * out of the height sum, so only the stacked rows set the height.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        avatarImageViewPlaceholder.measureView(widthMeasureSpec, heightMeasureSpec)
        avatarImageView.measureView(widthMeasureSpec, heightMeasureSpec)
        cardView.measureView(widthMeasureSpec, heightMeasureSpec)
        nameTextView.measureView(widthMeasureSpec, heightMeasureSpec)
        usernameAndFollowersCountLayout.measureView(widthMeasureSpec, heightMeasureSpec)
        bioTextView.measureView(widthMeasureSpec, heightMeasureSpec)

        val totalHeight = with(ProfileBaseView) {
            childHeight(avatarImageView) +
                childHeight(nameTextView) +
                childHeight(usernameAndFollowersCountLayout) +
                childHeight(bioTextView)
        }
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(totalHeight, heightMeasureSpec))

        collapseDistance = (minimumHeight - measuredHeight).toFloat()
        // This guard avoids dividing by a zero width before the avatar has a size.
        if (avatarImageView.measuredWidth > 0) {
            iconScale = profileButtonsIconSize.toFloat() / avatarImageView.measuredWidth
        }
    }

    /**
     * The separator shows only with a non-blank count; if the user hides the followers count, both
     * views are gone whatever is passed.
     */
    fun setFollowersCount(followersCount: String?) {
        val showFollowersCount = !FlipboardManager.instance.user.isFollowersCountHidden()
        if (showFollowersCount) {
            followersCountSeparatorView.visibility = if (followersCount.isNullOrBlank()) View.GONE else View.VISIBLE
            followersCountTextView.setTextOrGone(followersCount)
        } else {
            followersCountSeparatorView.visibility = View.GONE
            followersCountTextView.visibility = View.GONE
        }
    }

    private inner class OffsetChangedListener : AppBarLayout.OnOffsetChangedListener {
        override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
            val verticalOffset = verticalOffset.toFloat()

            // verticalOffset is zero when expanded and negative as the bar scrolls up; translating
            // by its negation keeps the card fixed on screen.
            cardView.translationY = -verticalOffset

            // Shrink and move the avatar towards its placeholder as the header collapses.
            val collapseFraction = (verticalOffset / collapseDistance / 0.4F).coerceAtMost(1F)

            // collapseFraction reaches 1 after 40% of the collapse distance. For example, with
            // -244 an offset of -49 gives 49 / 244 / 0.4 ≈ 0.5, and -98 or beyond clamps to 1.
            // interpolate takes this fraction between 1 and iconScale.
            val newScale = interpolate(collapseFraction, 1F, iconScale)

            avatarImageView.scaleX = newScale
            avatarImageView.scaleY = newScale
            avatarImageView.translationX = avatarTranslationX * collapseFraction
            // Subtracting verticalOffset cancels the bar's scroll, as for the card, so the avatar
            // moves only by its share of the placeholder offset.
            avatarImageView.translationY = avatarTranslationY * collapseFraction - verticalOffset
        }
    }
}
