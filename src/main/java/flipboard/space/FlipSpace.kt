package flipboard.space

/** A topic space: a topic's feed with a bar of its subsections. */
object FlipSpace {
    /** The host of a topic space; it tells the subsection bar which subsection is shown. */
    interface Listener : SubsectionBarModels.SubsectionBarData
}
