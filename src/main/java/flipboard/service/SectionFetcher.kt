/*
 * refresh and fetchMore claim the section by setting fetching under the section's own monitor, and
 * only the caller that sets it goes on to fetch; every other caller returns, and a refresh also
 * leaves refreshQueued set. fetch runs the request on the I/O scheduler, splits the streamed body
 * into JSON objects with lines, and hands each one to onLine on the main thread, which updates the
 * section's items, metadata and paging state. Completion or failure clears the flags, then
 * startQueuedRefresh runs at most one waiting refresh. The shared flags (fetching, refreshing,
 * tapToReload, refreshQueued, nextPageKey, endOfFeed) are always changed under
 * synchronized(section).
 */
package flipboard.service

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import flipboard.model.FeedItem
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.ResponseBody

/**
 * Fetches a section's feed from the server's updateFeed endpoint, a page at a time, and reports the
 * progress on the section's event bus (on the main thread): FetchStarted, FetchProgress, one ItemAdded
 * per item, PageInfo and FetchFinished, or FetchFailed. A refresh asked for while a fetch runs is
 * queued (FetchQueued) and starts when that fetch ends.
 *
 * The server streams its answer as one JSON object per line: first {"type":"section","section":{...}}
 * with what the section is, then {"type":"item","item":{...}} per item, and last
 * {"type":"pageInfo","count":n,"pageKey":"..."} with the key of the next page, or without a pageKey
 * and with "endOfFeed":true when the feed has no more items.
 */
object SectionFetcher {
    /** Items asked for per page. */
    const val PAGE_SIZE = 6

    /**
     * Shared by every fetch to map the section metadata and the items out of the parsed lines.
     */
    private val gson = Gson()

    /** Fetches the first page again, replacing the section's items. */
    fun refresh(section: Section, wasAutoRefresh: Boolean, flushCache: Boolean) {
        // Checking and setting fetching under one lock means two concurrent refreshes cannot both
        // start a request.
        synchronized(section) {
            if (section.fetching) {
                // A refresh asked for during any fetch, refresh or load-more, is remembered rather
                // than dropped; several such calls collapse into one flag, so only one later
                // refresh runs.
                section.refreshQueued = true
                post(section, Section.Event.FetchQueued())
                return
            }
            section.fetching = true
            section.refreshing = true
            // Clearing a failed state here lets non-retry load-more run again after this refresh.
            section.tapToReload = false
        }
        section.itemEventBus.post(Section.ItemEvent.FetchTriggered())
        // A null page key asks the server for the first page.
        fetch(section, null, isLoadMore = false)
    }

    /** Fetches the page after the items the section has. A retry also goes on after a failed fetch. */
    fun fetchMore(section: Section, isRetry: Boolean) {
        val pageKey: String
        synchronized(section) {
            // Example: after FetchFailed, fetchMore(section, false) returns at once, while
            // fetchMore(section, true) fetches again.
            if (section.fetching || section.endOfFeed || (section.tapToReload && !isRetry)) {
                return
            }
            // refresh takes the same monitor again; JVM monitors are reentrant, so this nested
            // call does not block.
            pageKey = section.nextPageKey ?: run {
                // Nothing was fetched yet: the first page is a refresh.
                refresh(section, false, false)
                return
            }
            section.fetching = true
            section.tapToReload = false
        }
        section.itemEventBus.post(Section.ItemEvent.FetchTriggered())
        fetch(section, pageKey, isLoadMore = true)
    }

    private fun fetch(section: Section, pageKey: String?, isLoadMore: Boolean) {
        // Captured before any line arrives, so completion can tell whether a refresh changed the
        // top item.
        val firstItemBefore = section.previewItem?.id
        // Sent through postOnUiThread because nothing here limits which thread calls refresh or
        // fetchMore; the later events come from subscriber callbacks that observeOn already puts
        // on the main thread.
        post(section, Section.Event.FetchStarted(isLoadMore))
        FlipboardManager.instance.flapClient.api
            .updateFeedPaged(section.remoteId, PAGE_SIZE, pageKey, true)
            .subscribeOn(Schedulers.io())
            .flatMap { body -> lines(body) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ line -> onLine(section, line, isLoadMore) }, { error ->
                synchronized(section) {
                    // Items that onLine already added stay; tapToReload now blocks every fetchMore
                    // that is not a retry.
                    section.fetching = false
                    section.refreshing = false
                    section.tapToReload = true
                }
                section.eventBus.post(Section.Event.FetchFailed(error))
                // Runs after the flags are cleared, so the queued refresh gets past the fetching
                // check in refresh.
                startQueuedRefresh(section)
            }, {
                synchronized(section) {
                    section.fetching = false
                    section.refreshing = false
                    section.lastFetchTime = System.currentTimeMillis()
                    section.restoredFromFile = false
                }
                section.eventBus.post(Section.Event.FetchFinished(isLoadMore))
                val firstItemAfter = section.previewItem?.id
                // Only a refresh fires Changed. Example: preview ids a then b fire it; null then b
                // does not; a then a does not.
                if (!isLoadMore && firstItemBefore != null && firstItemBefore != firstItemAfter) {
                    Section.globalEventBus.post(Section.GlobalEvent.Changed(section))
                }
                startQueuedRefresh(section)
            })
    }

    /** The answer's lines, each parsed into a JSON object, read as they arrive. */
    private fun lines(body: ResponseBody): Observable<JsonObject> = Observable.create { emitter ->
        body.use {
            val source = it.source()
            // Reading stops once the subscriber disposes, and body.use closes the response in
            // every case, including when a parse error ends the stream through onError.
            while (!emitter.isDisposed) {
                val line = source.readUtf8Line() ?: break
                // Blank lines are skipped; any other line that is not a JSON object throws and
                // fails the whole fetch.
                if (line.isNotBlank()) {
                    emitter.onNext(JsonParser.parseString(line).asJsonObject)
                }
            }
        }
        emitter.onComplete()
    }

    private fun onLine(section: Section, line: JsonObject, isLoadMore: Boolean) {
        // A line with no type, or with an unknown type, is ignored.
        when (line.get("type")?.asString) {
            "section" -> {
                val info = line.getAsJsonObject("section")
                val meta = gson.fromJson(info, Section.Meta::class.java)
                section.applyServerInfo(info.get("title")?.asString, info.get("feedType")?.asString, meta)
                // Old items are cleared only when the server's section line arrives, so they stay
                // in place until the answer starts; a load-more appends instead.
                if (!isLoadMore) {
                    section.clearItems()
                }
                section.eventBus.post(Section.Event.FetchProgress())
            }
            "item" -> {
                val item = gson.fromJson(line.getAsJsonObject("item"), FeedItem::class.java)
                section.addItem(item)
                section.eventBus.post(Section.Event.ItemAdded(item))
            }
            "pageInfo" -> {
                // An absent pageKey and a JSON null pageKey both give null.
                val nextPageKey = line.get("pageKey")?.takeUnless { it.isJsonNull }?.asString
                // An explicit endOfFeed wins; without one, the feed ends exactly when there is no
                // next key. Example: a pageKey with no flag gives false; neither field gives true,
                // so fetchMore stops.
                val endOfFeed = line.get("endOfFeed")?.asBoolean ?: (nextPageKey == null)
                synchronized(section) {
                    section.nextPageKey = nextPageKey
                    section.endOfFeed = endOfFeed
                }
                // A missing count is reported as 0.
                section.eventBus.post(Section.Event.PageInfo(SectionPageInfo(nextPageKey, line.get("count")?.asInt ?: 0, endOfFeed)))
            }
        }
    }

    private fun startQueuedRefresh(section: Section) {
        val queued = synchronized(section) {
            // Reads and clears the flag in one locked step, so a queued refresh runs once.
            section.refreshQueued.also { section.refreshQueued = false }
        }
        if (queued) {
            refresh(section, false, false)
        }
    }

    private fun post(section: Section, event: Section.Event) {
        FlipboardManager.instance.postOnUiThread { section.eventBus.post(event) }
    }
}

/** Fetches the section's first page again. */
fun refreshSection(section: Section, wasAutoRefresh: Boolean, flushCache: Boolean) = SectionFetcher.refresh(section, wasAutoRefresh, flushCache)

/** Fetches the section again after it was changed (for example after a flip into it). */
fun updateSection(section: Section, wasAutoRefresh: Boolean, flushCache: Boolean) = SectionFetcher.refresh(section, wasAutoRefresh, flushCache)

/** Fetches the section's next page. */
fun fetchMore(section: Section, isRetry: Boolean) = SectionFetcher.fetchMore(section, isRetry)

/** Whether the item can be shown in a feed at all: it has an id and a type, and a group has items. */
fun FeedItem.isEligibleItem(): Boolean = id != null && type != null && (!isGroup || !items.isNullOrEmpty())
