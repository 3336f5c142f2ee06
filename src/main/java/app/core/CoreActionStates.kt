package app.core

/** The core actions' states, under the name app/elvinex imports. */
typealias CoreActionStates = flipboard.gui.section.CoreActionStates
