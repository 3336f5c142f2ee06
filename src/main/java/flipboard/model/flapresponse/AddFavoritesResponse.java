package flipboard.model.flapresponse;

/** The server's answer to the add favorites request. */
public class AddFavoritesResponse {
}
