/*
 * An immutable carrier set once in the constructor: the section, whether it is now followed, and
 * the navFrom value given by whoever posts it.
 */
package flipboard.service;

/** The user started or stopped following a section; posted on {@link User#events()}. */
public final class SectionFollowEvent {
    public final Section section;
    public final boolean followed;
    public final String navFrom;

    public SectionFollowEvent(Section section, boolean followed, String navFrom) {
        this.section = section;
        this.followed = followed;
        this.navFrom = navFrom;
    }
}
