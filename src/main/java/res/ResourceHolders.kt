/*
 * Aliases only, so each holder name and R's nested class can be used in place of each other;
 * nothing here runs.
 */
package res

// The app's resources under the holder names that its code uses: each is R's own nested class.
typealias AttrRes = R.attr
typealias ColorRes = R.color
typealias DimenRes = R.dimen
typealias DrawableRes = R.drawable
typealias IdRes = R.id
typealias LayoutRes = R.layout
typealias StringRes = R.string
