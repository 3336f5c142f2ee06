/*
 * A page model that GroupFactory creates through the constructors and companion factories, and
 * that survives process death as a Parcelable. writeToParcel and CREATOR must keep the same field
 * order. Items are parcelled as JSON and the template as its index in
 * FlipboardManager.pageTemplates, with its item count as a fallback. equals and hashCode cover the
 * identity fields only, while hideHeader and the brand-safe override are mutable extras carried
 * alongside.
 */
package flipboard.gui.section

import android.os.Parcel
import android.os.Parcelable
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import serialization.JsonSerializer

/**
 * One flip page of a section: the items it shows and the template whose areas they fill. Pages
 * compare by value (kind, section, template, items, ad, franchise and pagebox), so a page rebuilt
 * from the same items, e.g. after a restore, is the same page to the pager.
 */
class Group private constructor(
    val sectionId: String?,
    val template: SectionPageTemplate,
    val items: List<FeedItem>,
    val pageType: PageType,
    val ad: AdManager.AdHolder? = null,
    val franchiseMeta: FranchiseMeta? = null,
    val pagebox: Pagebox? = null,
    val firstItemDisplayNumber: Int = 1,
) : Parcelable {

    /**
     * REGULAR and FAVORITE_COVER hold content and are the only types isBrandSafetyOk accepts;
     * LOADING and NO_CONTENT come from placeholder, and AD comes from ad.
     */
    enum class PageType { REGULAR, FAVORITE_COVER, AD, LOADING, NO_CONTENT }

    /** The group item (franchise) a page was split from. */
    class FranchiseMeta(val item: FeedItem?) {
        /**
         * Two metas are equal when their items are equal, including when both are null.
         */
        override fun equals(other: Any?) = other is FranchiseMeta && other.item == item
        override fun hashCode() = item?.hashCode() ?: 0
    }

    /**
     * Hints compare by type alone, which is also the only pagebox field that is parcelled.
     */
    class PageboxHints(val type: String) {
        override fun equals(other: Any?) = other is PageboxHints && other.type == type
        override fun hashCode() = type.hashCode()
    }

    /** A page-wide promotion box (list, grid, carousel or a subscribe card). */
    class Pagebox(val pageboxHints: PageboxHints) {
        override fun equals(other: Any?) = other is Pagebox && other.pageboxHints == pageboxHints
        override fun hashCode() = pageboxHints.hashCode()
    }

    /** Set by the adapter when the page is shown; not part of the page's identity. */
    var hideHeader: Boolean = false

    /** A page of one item; a sponsored storyboard alone on its page takes the template made for it. */
    constructor(section: Section, template: SectionPageTemplate, item: FeedItem, pageType: PageType) :
            this(section.sectionId, if (item.isSponsoredStoryboard) SectionTemplateTypes.sponsoredStoryboard ?: template else template, listOf(item), pageType)

    /**
     * toList copies the caller's mutable list, so later edits to it do not change the page or its
     * hash.
     */
    constructor(section: Section, template: SectionPageTemplate, items: MutableList<FeedItem>, pageType: PageType) :
            this(section.sectionId, template, items.toList(), pageType)

    /** A regular page (or the favourite cover when [favoriteCover]) of [items] laid out in [template]. */
    constructor(section: Section, template: SectionPageTemplate, items: List<FeedItem>, pagebox: Pagebox?,
                brandSafe: Boolean, pageWidth: Int, pageHeight: Int, favoriteCover: Boolean) :
            this(section.sectionId, template, items.toList(), if (favoriteCover) PageType.FAVORITE_COVER else PageType.REGULAR,
                    pagebox = pagebox) {
        // A secondary constructor body runs after the property initializers, so the declaration
        // below does not reset this value to null.
        brandSafeOverride = brandSafe
    }

    /**
     * null means no caller stated brand safety, and isBrandSafetyOk treats it as true.
     */
    private var brandSafeOverride: Boolean? = null

    /** Content pages without ads are safe neighbours for brand-safety ads. */
    val isBrandSafetyOk: Boolean
        get() = (pageType == PageType.REGULAR || pageType == PageType.FAVORITE_COVER) &&
                (brandSafeOverride ?: true) && items.none { it.flintAd != null || it.isAdWithWebView }

    /**
     * Copies keep the items, template, ad and pagebox; hideHeader and brandSafeOverride start
     * fresh on the copy.
     */
    internal fun copy(franchiseMeta: FranchiseMeta? = this.franchiseMeta, firstItemDisplayNumber: Int = this.firstItemDisplayNumber,
                      pageType: PageType = this.pageType): Group =
            Group(sectionId, template, items, pageType, ad, franchiseMeta, pagebox, firstItemDisplayNumber)

    /**
     * firstItemDisplayNumber and hideHeader are left out, so the same items renumbered are still
     * one page.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Group) return false
        return pageType == other.pageType && sectionId == other.sectionId && template == other.template &&
                items == other.items && ad == other.ad && franchiseMeta == other.franchiseMeta && pagebox == other.pagebox
    }

    /**
     * Hashes a subset of the fields equals compares, so equal groups always hash alike.
     */
    override fun hashCode(): Int {
        var result = pageType.hashCode()
        result = 31 * result + (sectionId?.hashCode() ?: 0)
        result = 31 * result + template.hashCode()
        result = 31 * result + items.hashCode()
        result = 31 * result + (ad?.hashCode() ?: 0)
        return result
    }

    override fun toString() = "Group($pageType, ${items.size} items, section=$sectionId)"

    override fun describeContents() = 0

    /** Items travel as JSON and the template as its index in the app's template list; ads are not kept. */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The field order here must match the reads in createFromParcel exactly.
        dest.writeString(pageType.name)
        dest.writeString(sectionId)
        dest.writeInt(template.numberOfItems)
        // indexOf gives -1 for a template not in the list; the reader then falls back on the item
        // count written above.
        dest.writeInt(FlipboardManager.instance.pageTemplates.indexOf(template))
        dest.writeStringList(items.map { JsonSerializer.toJson(it) })
        // Written as null when there is no franchise item, so the reader restores no franchise
        // meta.
        dest.writeString(franchiseMeta?.item?.let { JsonSerializer.toJson(it) })
        dest.writeString(pagebox?.pageboxHints?.type)
        dest.writeInt(firstItemDisplayNumber)
        dest.writeInt(if (hideHeader) 1 else 0)
    }

    companion object {
        /** Placeholder pages belong to no section. */
        internal fun placeholder(pageType: PageType) = Group(null, PageTemplates.singleItem, emptyList(), pageType)

        internal fun ad(section: Section, holder: AdManager.AdHolder) =
                Group(section.sectionId, GroupFactory.layout(), emptyList(), PageType.AD, ad = holder)

        internal fun of(section: Section, template: SectionPageTemplate, items: List<FeedItem>, pageType: PageType,
                        pagebox: Pagebox?, firstItemDisplayNumber: Int) =
                Group(section.sectionId, template, items, pageType, pagebox = pagebox, firstItemDisplayNumber = firstItemDisplayNumber)

        @JvmField
        val CREATOR: Parcelable.Creator<Group> = object : Parcelable.Creator<Group> {
            override fun createFromParcel(source: Parcel): Group {
                // writeToParcel always writes the enum name, so the value is present.
                val pageType = PageType.valueOf(source.readString()!!)
                val sectionId = source.readString()
                val numberOfItems = source.readInt()
                val templateIndex = source.readInt()
                val itemsJson = ArrayList<String>().also { source.readStringList(it) }
                val franchiseJson = source.readString()
                val pageboxType = source.readString()
                val firstNumber = source.readInt()
                val hide = source.readInt() == 1
                val templates = FlipboardManager.instance.pageTemplates
                // For index -1 and a count of 3, this gives the first non-reserved three-item
                // template, or the single-item one if none exists.
                val template = templates.getOrNull(templateIndex) ?: PageTemplates.withItems(numberOfItems)
                // Items whose JSON does not parse are dropped, so a restored page may hold fewer
                // items than its template.
                val items = itemsJson.mapNotNull { JsonSerializer.fromJson(it, FeedItem::class.java) }
                val franchise = franchiseJson?.let { FranchiseMeta(JsonSerializer.fromJson(it, FeedItem::class.java)) }
                // The ad holder is not parcelled, so a restored AD page has no ad.
                return Group(sectionId, template, items, pageType, null, franchise, pageboxType?.let { Pagebox(PageboxHints(it)) }, firstNumber)
                        .also { it.hideHeader = hide }
            }

            override fun newArray(size: Int): Array<Group?> = arrayOfNulls(size)
        }
    }
}
