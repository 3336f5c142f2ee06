/*
 * Holds only the success flag of a create-magazine reply, which is false unless set.
 */
package flipboard.createMagazine;

/** The server's answer to creating a magazine. */
public class CreateMagazineResponse {
    public boolean success;
}
