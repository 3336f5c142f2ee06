package theme

// The app's colours under the holder name that its code uses.
typealias ColorRes = flipboard.app.R.color
