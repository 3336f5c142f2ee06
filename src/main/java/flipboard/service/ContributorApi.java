/*
 * Declares extra server calls for magazine contributors as Retrofit GET endpoints that return
 * RxJava Observables, with every argument sent as a query parameter. The accept and
 * remove-contributor calls hand back the raw JSON as a map read by key. The item calls return
 * typed answers.
 */
package flipboard.service;

import java.util.Map;

import io.reactivex.rxjava3.core.Observable;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The server's magazine-contributor calls that {@link FlipboardApi} does not declare: accepting an
 * invite to contribute and leaving a magazine. Both answer {"success": ..., "errormessage": ...}.
 */
public interface ContributorApi {
    @GET("v1/curator/acceptContributorInvite/{uid}")
    Observable<Map<String, Object>> acceptContributorInvite(@Query("target") String magazineTarget, @Query("inviteToken") String inviteToken);

    /** Takes an item out of a magazine (an editor's overflow-menu "remove"). */
    @GET("v1/curator/removeItem/{uid}")
    Observable<flipboard.model.flapresponse.FlipboardBaseResponse> removeItemFromMagazine(@Query("target") String magazineTarget, @Query("oid") String itemId);

    /** Changes the caption of an item in a magazine (an editor's overflow-menu "edit"). */
    @GET("v1/curator/editItem/{uid}")
    Observable<flipboard.model.FlapObjectResult<String>> editItemCaption(@Query("sectionid") String sectionId, @Query("oid") String itemId, @Query("message") String caption);

    /**
     * Takes the contributor with this user id out of the magazine; the answer is again a raw map.
     */
    @GET("v1/curator/removeContributor/{uid}")
    Observable<Map<String, Object>> removeContributor(@Query("target") String magazineTarget, @Query("contributorid") String contributorUid);
}
