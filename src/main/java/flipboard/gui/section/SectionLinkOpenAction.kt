/*
 * Opens a valid section link by building a SectionLinkNavigator from it and opening it in the
 * activity with the stored origin.
 */
package flipboard.gui.section

import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.FlipboardActivity

internal class SectionLinkOpenAction(
    private val activity: FlipboardActivity,
    private val origin: String
) : (ValidSectionLink) -> Unit {
    override fun invoke(it: ValidSectionLink) = openSectionLink(it)

    fun openSectionLink(it: ValidSectionLink) {
        SectionLinkNavigator.from(it).open(
                activity, origin)
    }
}
