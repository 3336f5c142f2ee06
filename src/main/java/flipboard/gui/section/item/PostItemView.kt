/*
 * Post card whose look is set by five flags that the caller sets before show; show reads them
 * together with the item to choose full bleed and the label.
 */
package flipboard.gui.section.item

import android.content.Context
import flipboard.model.FeedItem
import res.StringRes

/**
 * A post card of the modern layout. It goes edge to edge when the page requires it, or when it
 * may and the post has an image (galleries never do). Its label tells a gallery and its photo
 * count, else a video that plays by itself, else the post's topic where the page allows a
 * topic tag.
 */
class PostItemView(context: Context) : ItemCardView(context) {
    /**
     * All flags start false and persist across binds, so a reused card keeps the last values until
     * they are set again.
     */
    private var allowAutoPlay = false
    private var canFullBleed = false
    private var mustFullBleed = false
    private var isGalleryPost = false
    private var canShowTopicTag = false

    fun setAllowAutoPlay(allowAutoPlay: Boolean) {
        this.allowAutoPlay = allowAutoPlay
    }

    fun setCanFullBleed(canFullBleed: Boolean) {
        this.canFullBleed = canFullBleed
    }

    fun setMustFullBleed(mustFullBleed: Boolean) {
        this.mustFullBleed = mustFullBleed
    }

    fun setIsGalleryPost(isGalleryPost: Boolean) {
        this.isGalleryPost = isGalleryPost
    }

    fun setCanShowTopicTag(canShowTopicTag: Boolean) {
        this.canShowTopicTag = canShowTopicTag
    }

    override fun show(item: FeedItem) {
        super.show(item)
        // && binds before ||, so mustFullBleed alone is enough. Otherwise canFullBleed, a
        // non-gallery post and an image are all needed, so a gallery with an image stays framed.
        applyFullBleed(mustFullBleed || canFullBleed && !isGalleryPost && item.availableImage != null)
        setLabel(
            when {
                // Order matters: a gallery gets its photo count even when it also has an autoplay
                // video.
                isGalleryPost -> context.getString(StringRes.item_card_album_count, item.imageCount)
                allowAutoPlay && item.inlineH264VideoItem != null -> context.getString(StringRes.item_card_label_video_autoplay)
                canShowTopicTag -> item.topicName
                else -> null
            }
        )
    }
}
