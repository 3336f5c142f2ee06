package flipboard.space

/** The models of a topic space's subsection bar. */
object SubsectionBarModels {
    /** What the host of a subsection bar tells it: which subsection is shown at the moment. */
    interface SubsectionBarData {
        /** The remote id of the subsection being shown, or null for the space's own feed. */
        val selectedSubsectionId: String?
    }
}
