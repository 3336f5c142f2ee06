package flipboard.model;

import java.io.Serializable;

/** Tracking URLs the ad server sends with an ad, fired when the matching event happens. */
public class AdMetricValues implements Serializable {
    /** Fired when the ad could not be placed on a brand-safe page. */
    public String ad_unsafe_position;
    /** Fired when the user unfollows the section. */
    public String unfollow;
}
