package flipboard.model;

/** Request body of an ad report. */
public class AdReportingBodyFlapWrapper {
}
