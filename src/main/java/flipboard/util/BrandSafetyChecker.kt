/*
 * Normalizes the keywords, scans the items in order and fails on the first match.
 * Completable.defer runs this work on each subscribe, not when check is called.
 */
package flipboard.util

import flipboard.model.Ad
import flipboard.model.FeedItem
import io.reactivex.rxjava3.core.Completable
import java.util.Locale

/**
 * Checks that the items shown next to an ad are safe for the advertiser's brand: none of their
 * titles, excerpts, texts or source domains may contain one of the ad's brand-safety keywords.
 */
object BrandSafetyChecker {
    class UnsafeContentException(val ad: Ad, val item: FeedItem, val keyword: String) :
        Exception("Item ${item.id} next to ad ${ad.ad_id} contains the blocked keyword \"$keyword\"")

    /** Completes when every item is safe for [ad]; fails with UnsafeContentException otherwise. */
    fun check(items: List<FeedItem>, ad: Ad, keys: Collection<String>?): Completable = Completable.defer {
        /**
         * With null or empty keys nothing is blocked, and the check completes.
         */
        val keywords = keys.orEmpty().map { it.trim().lowercase(Locale.ROOT) }.filter { it.isNotEmpty() }
        for (item in items) {
            // Null fields are skipped, and the newline separator keeps a keyword from matching
            // text split across two fields.
            val text = listOfNotNull(item.title, item.excerptText, item.plainText, item.sourceDomain)
                .joinToString("\n").lowercase(Locale.ROOT)
            // This is a plain substring test. Example: the keyword "war" matches the title "Award
            // show".
            val keyword = keywords.firstOrNull { it in text }
            if (keyword != null) {
                return@defer Completable.error(UnsafeContentException(ad, item, keyword))
            }
        }
        /**
         * Reached only when no item held any keyword, including when items is empty.
         */
        Completable.complete()
    }
}
