/*
 * Renders a flat list of rows as either header rows or item rows in a RecyclerView.
 * getItemViewType reads each row's viewType, and onCreateViewHolder inflates a header or item
 * layout for it. onBindViewHolder then hands the row to the holder's bind, which casts it to the
 * concrete row class that holder expects. Rows are read from the mutable items list, so the
 * adapter shows whatever list is assigned there when RecyclerView next asks for counts and binds.
 */
package flipboard.gui.section

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import extensions.getThemeColor
import extensions.setTextOrHide
import extensions.tint
import flipboard.util.ImageLoader
import resources.IdRes
import resources.LayoutRes

/**
 * Adapter that shows header rows and item rows in a single list.
 */
class SectionListAdapter : RecyclerView.Adapter<SectionListAdapter.SectionViewHolder>() {
    /**
     * Backing rows for every position. This is a plain property, so assigning a new list does not
     * notify the RecyclerView by itself.
     */
    var items: List<RowItemBase> = emptyList()

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * The view type is the row's viewType, and onCreateViewHolder accepts only 0 and 1, so any row
     * whose viewType is something else throws when its holder is created.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].viewType
    }

    override fun onBindViewHolder(holder: SectionViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SectionViewHolder {
        return when (viewType) {
            0 -> HeaderViewHolder(parent)
            1 -> ItemViewHolder(parent)
            else -> throw IllegalArgumentException("Unknown view type: $viewType")
        }
    }

    /**
     * Binds a row with an icon, a title, an optional description and an optional trailing action
     * icon. Either a SectionActionItem or an ItemListRow fills it.
     */
    private class ItemViewHolder(parent: ViewGroup) : SectionViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.list_item, parent, false)) {
        private val icon: ImageView = itemView.findViewById(IdRes.list_item_icon)
        private val badge: AttributionBadgeView = itemView.findViewById(IdRes.list_item_icon_badge)
        private val titleView: TextView = itemView.findViewById(IdRes.list_item_title)
        private val descriptionView: TextView = itemView.findViewById(IdRes.list_item_description)
        private val actionView: ImageView = itemView.findViewById(IdRes.list_item_action)

        private fun onIconItemClick(item: RowItemBase, view: View) {
            (item as SectionActionItem).doAction.invoke()
        }

        private fun onArticleItemClick(item: RowItemBase, view: View) {
            (item as ItemListRow).openItemAction.invoke()
        }

        private fun onArticleActionClick(item: RowItemBase, view: View) {
            (item as ItemListRow).secondaryAction?.invoke()
        }

        override fun bind(item: RowItemBase) {
            // An ActionRowItem leaves every view untouched, so the holder keeps whatever an
            // earlier bind set.
            if (item is ActionRowItem) {
                return
            }

            if (item is SectionActionItem) {
                icon.setImageResource(item.iconResId)
                // Each branch sets badge and action visibility explicitly, because a recycled
                // holder would otherwise keep the previous row's state.
                badge.visibility = View.GONE
                titleView.text = item.actionName
                setTextOrHide(descriptionView, item.label)
                actionView.visibility = View.GONE
                itemView.setOnClickListener { onIconItemClick(item, it) }
            } else if (item is ItemListRow) {
                // The image request is built from item.position and cropped to a circle when the
                // row is highlighted. It loads validImage through loadValid when that is non-null,
                // and otherwise falls back to image.
                ImageLoader.with(itemView.context)
                        .from(item.position)
                        .let { if (item.highlighted) it.circleCrop() else it }
                        .let { r -> item.validImage?.let { r.loadValid(it) } ?: r.load(item.image) }
                        .into(icon)

                // Only a description exactly equal to "twitter" shows the tweet badge. Any other
                // value, including null, hides it.
                if (item.description == "twitter") {
                    badge.setAttribution(AttributionBadgeView.Attribution.TWEET)
                    badge.visibility = View.VISIBLE
                } else {
                    badge.visibility = View.GONE
                }

                titleView.text = item.title
                setTextOrHide(descriptionView, item.subtitle)

                itemView.setOnClickListener { onArticleItemClick(item, it) }

                // leadingCount is used as a drawable resource and trailingCount as a theme color
                // attribute, with 0 meaning none. So 0 hides the action icon, and a nonzero
                // leadingCount with a trailingCount of 0 shows the drawable untinted.
                if (item.leadingCount != 0) {
                    val drawable = ContextCompat.getDrawable(itemView.context, item.leadingCount)?.let { dr ->
                        if (item.trailingCount != 0) {
                            dr.tint(itemView.context.getThemeColor(item.trailingCount))
                        } else {
                            dr
                        }
                    }
                    actionView.setImageDrawable(drawable)
                    actionView.visibility = View.VISIBLE
                } else {
                    actionView.visibility = View.GONE
                }

                // A null secondaryAction makes a click on the action icon do nothing.
                actionView.setOnClickListener { onArticleActionClick(item, it) }
            }
        }
    }

    private class HeaderViewHolder(parent: ViewGroup) : SectionViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.list_header, parent, false)) {
        private val titleView: TextView = itemView.findViewById(IdRes.list_header_title)
        private val actionView: TextView = itemView.findViewById(IdRes.list_header_action)

        private fun onHeaderActionClick(headerItem: ActionRowItem, v: View) {
            headerItem.doAction.invoke()
        }

        override fun bind(item: RowItemBase) {
            // This cast makes any other row type throw ClassCastException, so header holders must
            // only receive ActionRowItem rows.
            item as ActionRowItem
            titleView.text = item.title
            setTextOrHide(actionView, item.subtitle)
            actionView.setOnClickListener { onHeaderActionClick(item, it) }
        }
    }

    /**
     * Common base that lets onCreateViewHolder return either holder and lets onBindViewHolder call
     * bind without knowing the row type.
     */
    abstract class SectionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun bind(item: RowItemBase)
    }
}
