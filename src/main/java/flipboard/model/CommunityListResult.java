package flipboard.model;

/** The server's answer listing communities. */
public class CommunityListResult {
}
