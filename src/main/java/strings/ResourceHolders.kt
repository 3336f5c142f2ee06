package strings

// The app's strings under the holder name that its code uses.
typealias StringRes = flipboard.app.R.string
