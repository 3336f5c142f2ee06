package flipboard.model

/**
 * A text or an image laid over a full-page image item, as the server sends it: where it sits
 * (alignments and insets in dp), how text looks and where a tap leads. It shows on the page
 * [targetMultipageIndex] of a multi-page item; -1 is the single page of a plain image item.
 */
class OverlayCustomizations(
    val targetMultipageIndex: Int = -1,
    val image: Image? = null,
    val text: String? = null,
    val fontWeight: String? = null,
    val fontType: String? = null,
    val lineHeightMultiple: Float = 1f,
    val fontSize: Float = 15f,
    val clickOutURL: String? = null,
    val verticalAlignment: String? = null,
    val horizontalAlignment: String? = null,
    val leftInset: Float = 0f,
    val rightInset: Float = 0f,
    val topInset: Float = 0f,
    val bottomInset: Float = 0f,
    val imageMaxWidth: Float = 0f,
    val imageMaxHeight: Float = 0f,
)
