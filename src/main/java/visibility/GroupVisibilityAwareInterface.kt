package visibility

/** A view on a section page that wants to know when its page becomes visible or hidden. */
interface GroupVisibilityAwareInterface {
    /** Called with the page's new visibility; returns the visibility the view now assumes. */
    fun onVisibilityChanged(visible: Boolean): Boolean
}
