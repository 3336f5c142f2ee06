/*
 * Models the messages the app puts before the user. An item has a kind, a display form, optional
 * button labels, an optional action and optional pages. A SEQUENCE action names the next item by
 * id, so items can form chains. Unless the server says otherwise, pages are aligned horizontally
 * and displayDuration is 0.
 */
package flipboard.model

import flipboard.gui.UserCommsHint

enum class UserCommsType { DIALOG, TOOLTIP, EDU, DIRECT_RESPONSE }

enum class UserCommsDisplayType { SLIDE_UP_SHEET, HINT, FULL_SCREEN, SNACKBAR }

enum class UserCommsActionType { SEQUENCE, CUSTOM }

/** What the primary button does: SEQUENCE shows the user comm whose id is [value] next. */
class UserCommsAction(val type: UserCommsActionType, val value: String)

/** One page of a full-screen user comm. */
class UserCommsPage(val id: String, val title: String?, val imageUrl: String?, val text: String?, val link: String?, val linkText: String?)

/** A tip, dialog, sheet or snackbar told to the user; [displayDuration] is a snackbar's (ms). */
class UserCommsItem(
    val id: String,
    val type: UserCommsType,
    val title: String?,
    val text: String?,
    val displayType: UserCommsDisplayType,
    val primaryButton: String?,
    val secondaryButton: String?,
    val action: UserCommsAction?,
    val pages: List<UserCommsPage>?,
    val displayDuration: Int = 0,
    val pageAlignment: UserCommsHint.Orientation = UserCommsHint.Orientation.HORIZONTAL,
)
