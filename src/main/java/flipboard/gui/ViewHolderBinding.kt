package flipboard.gui

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** A view of the holder's item view, looked up by id on first use. */
fun <V : View> RecyclerView.ViewHolder.bindView(id: Int): Lazy<V> = itemView.bindView(id)
