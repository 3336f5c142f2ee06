/*
 * Retrofit declarations, returned as RxJava Observables, for reading and changing which sections
 * the user gets notifications from; each answer arrives as an untyped map.
 */
package flipboard.service;

import java.util.List;
import java.util.Map;

import io.reactivex.rxjava3.core.Observable;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The server's calls for the sections the user gets notifications from (the bell on a magazine's
 * cover), which {@link FlipboardApi} does not declare. Both answer {"success": ..., "sectionIds": [...]}.
 */
public interface NotificationApi {
    @GET("v1/social/notificationSubscriptions/{uid}")
    Observable<Map<String, Object>> getSubscriptions();

    @GET("v1/social/updateNotificationSubscriptions/{uid}")
    Observable<Map<String, Object>> updateSubscriptions(@Query("subscribe") boolean subscribe, @Query("sectionid") List<String> sectionIds);
}
