package utils

/** The string formatting helper under the name ItemEventHandler uses. */
typealias StringUtils = extensions.FormatUtils
