package ui

/** A view that can show a hint about its dynamic (customizable) content when asked. */
interface DynamicHintView {
    /** Asks the view to show its hint when [show] is true; returns [show]. */
    fun showDynamicHint(show: Boolean): Boolean
}
