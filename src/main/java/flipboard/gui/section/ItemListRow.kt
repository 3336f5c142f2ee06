/*
 * Describes a list row for one item, with texts, optional images, its position, highlight flag,
 * two counts and actions, of view type 1.
 */
package flipboard.gui.section

import com.flipboard.data.models.ValidImage
import flipboard.model.Image

class ItemListRow(
    val title: String?,
    val subtitle: String?,
    val description: String? = null,
    val image: Image? = null,
    val validImage: ValidImage? = null,
    val position: Int,
    val highlighted: Boolean,
    val openItemAction: () -> Unit,
    val leadingCount: Int = 0,
    val trailingCount: Int = 0,
    val secondaryAction: (() -> Unit)? = null
) : RowItemBase(1)
