package flipboard.model.flapresponse;

/** The server's answer to the ad report request. */
public class AdReportResponse {
}
