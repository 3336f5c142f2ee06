/*
 * Aliases only, including styleable for attribute arrays, so each name and R's nested class can be
 * used in place of each other.
 */
package resources

// The app's resources under the holder names that its code uses: each is R's own nested class.
typealias DimenRes = R.dimen
typealias DrawableRes = R.drawable
typealias IdRes = R.id
typealias LayoutRes = R.layout
typealias StringRes = R.string
typealias StyleableRes = R.styleable
