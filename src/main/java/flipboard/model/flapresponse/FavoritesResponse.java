package flipboard.model.flapresponse;

/** The server's answer to the favorites request. */
public class FavoritesResponse {
}
