/*
 * Wraps a Section as a magazine and copies its target, title, owner uid and visibility once, when
 * it is built. Only getId reads the section again, so later changes to the section reach the id
 * but not the copied fields.
 */
package flipboard.service;

/** A magazine of the user's: its target id, its title and who made it. */
public final class Magazine {
    /** Who made the magazine. */
    public static final class Author {
        public final String userid;

        public Author(String userid) {
            this.userid = userid;
        }
    }

    public final String magazineTarget;
    public final String title;
    public final Author author;
    public final boolean isMagazineVisible;
    /** The section that shows the magazine's items. */
    public final Section section;

    public Magazine(Section section) {
        this.section = section;
        this.magazineTarget = section.getMeta().magazineTarget;
        this.title = section.getTitle();
        this.author = new Author(section.getMeta().ownerUid);
        // Visible exactly when the section's meta is not marked private.
        this.isMagazineVisible = section.isPublic();
    }

    /** The id of the magazine's section. */
    public String getId() {
        return section.getSectionId();
    }
}
