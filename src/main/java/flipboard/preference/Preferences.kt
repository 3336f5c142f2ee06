/*
 * Adds custom settings entries. One is a category whose header can be hidden at run time. The
 * others are a plain entry and a check box entry, each carrying a help id for its help article.
 */
package flipboard.preference

import android.content.Context
import android.view.View
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceViewHolder
import androidx.recyclerview.widget.RecyclerView

/** A settings category whose header can be hidden, so that its entries follow the one above without a title. */
class FLPreferenceCategory(context: Context) : PreferenceCategory(context) {
    private var hideHeader = false

    fun setHideHeader(hide: Boolean) {
        hideHeader = hide
        // notifyChanged makes the list rebind this row, so the new visibility applies at once.
        notifyChanged()
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        holder.itemView.visibility = if (hideHeader) View.GONE else View.VISIBLE
        // Besides GONE, the row's height drops to 0 so that a hidden header takes no space in the
        // list. Showing the header again restores the wrap-content height.
        holder.itemView.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                if (hideHeader) 0 else RecyclerView.LayoutParams.WRAP_CONTENT)
    }
}

/** An entry tied to the help article [helpId] that explains it. */
open class PreferenceWithContextualHelp(context: Context, val helpId: String) : Preference(context)

/** A check box entry tied to the help article [helpId] that explains it. */
open class CheckBoxPreferenceWithContextualHelp(context: Context, val helpId: String) : CheckBoxPreference(context)
