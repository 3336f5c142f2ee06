package flipboard.model;

/** The server's list of magazines. */
public class MagazineListResult {
}
