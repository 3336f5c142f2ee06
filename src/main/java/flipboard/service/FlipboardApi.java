/*
 * Declares the remote HTTP calls as a Retrofit interface. Retrofit builds an implementation in
 * which each method turns its arguments into one request. Most methods return the result as an
 * RxJava Observable; getStaticFile returns a Call instead. Paths resolve against the base URL of
 * the Retrofit instance, with two exceptions: the two edu calls start with a slash and resolve
 * from the host root, and uploadPackageFiles takes a full URL. The {uid} placeholder in most paths
 * is not bound by any parameter declared here. No state is held between calls.
 */
package flipboard.service;

import flipboard.createMagazine.CreateMagazineResponse;
import flipboard.model.AdReportingBodyFlapWrapper;
import flipboard.model.BoardsResponse;
import flipboard.model.CommentaryResult;
import flipboard.model.CommunityListResult;
import flipboard.model.ConfigContentGuide;
import flipboard.model.FeedItem;
import flipboard.model.FeedItemStream;
import flipboard.model.FlapObjectResult;
import flipboard.model.LengthenURLResponse;
import flipboard.model.ListStoryboardsResponse;
import flipboard.model.MagazineListResult;
import flipboard.model.MentionLink;
import flipboard.model.MyListResult;
import flipboard.model.SearchResultStream;
import flipboard.model.UserCommsResponse;
import flipboard.model.UserInfo;
import flipboard.model.UserListResult;
import flipboard.model.UserState;
import flipboard.model.flapresponse.AdReportResponse;
import flipboard.model.flapresponse.AddFavoritesResponse;
import flipboard.model.flapresponse.BlockedUsersResponse;
import flipboard.model.flapresponse.CheckEmailResponse;
import flipboard.model.flapresponse.CheckUsernameResponse;
import flipboard.model.flapresponse.ContentGuideResponse;
import flipboard.model.flapresponse.ContributorsResponse;
import flipboard.model.flapresponse.CustomizeBoardResponse;
import flipboard.model.flapresponse.FavoritesResponse;
import flipboard.model.flapresponse.FlipboardBaseResponse;
import flipboard.model.flapresponse.NearbyLocationResponse;
import flipboard.model.flapresponse.RecommendedBoards;
import flipboard.model.flapresponse.ShortenSectionResponse;
import flipboard.model.flapresponse.ShortenURLResponse;
import flipboard.model.flapresponse.UnreadNotificationsResponse;

import io.reactivex.rxjava3.core.Observable;

import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface FlipboardApi {
    /**
     * Sends oid only as a query parameter; Retrofit supplies an empty request body for this POST.
     */
    @POST("v1/social/like/{uid}")
    Observable<FlapObjectResult> likeItem(@Query("oid") String oid);

    @POST("v1/social/unlike/{uid}")
    Observable<FlapObjectResult> unlike(@Query("oid") String oid);

    @GET("v1/social/vote/{uid}")
    Observable<FlapObjectResult> voteOnItem(@Query("oid") String oid, @Query("vote") String vote);

    @GET("v1/social/reserveURL/{uid}")
    Observable<FlapObjectResult<String>> reserveUrl();

    /**
     * Each element of oids becomes its own query pair, so ["a","b"] yields oid=a&oid=b. global is
     * always written as true or false.
     */
    @GET("v1/social/commentary/{uid}")
    Observable<CommentaryResult<FeedItem>> getCommentary(@Query("oid") List<String> oids, @Query("global") boolean global);

    @GET("v1/social/comments/{uid}")
    Observable<CommentaryResult<FeedItem>> getComments(@Query("oid") String oid);

    @FormUrlEncoded
    @POST("v1/social/shortenSection/{uid}")
    Observable<ShortenSectionResponse> shortenSection(@Field("sectionid") String sectionId, @Field("title") String title, @Field("imageURL") String imageUrl, @Field("createAction") String createAction, @Field("event_data.rootTopic") String rootTopic);

    @FormUrlEncoded
    @POST("v1/social/shortenURL/{uid}")
    Observable<ShortenURLResponse> shortenUrl(@Field("url") String url, @Field("oid") String oid);

    @FormUrlEncoded
    @POST("v1/social/lengthenURL/{uid}")
    Observable<LengthenURLResponse> lengthenUrl(@Field("url") String url);

    /**
     * A list-valued field repeats its name once per element. The MentionLink entries are turned
     * into text by the string converter of the Retrofit instance.
     */
    @FormUrlEncoded
    @POST("v1/social/compose/{uid}")
    Observable<FlapObjectResult<String>> composeSocialPost(@Field("message") String message, @Field("service") String service, @Field("url") String url, @Field("sectionid") String sectionId, @Field("target") List<String> targets, @Field("link") List<MentionLink> links);

    /**
     * The image travels as the raw body, with width, height and reserved in the query string. The
     * body's own content type is what the request declares.
     */
    @POST("v1/social/imageURL/{uid}")
    Observable<FlapObjectResult<String>> uploadSocialImage(@Query("width") int width, @Query("height") int height, @Query("reserved") String reserved, @Body RequestBody body);

    @FormUrlEncoded
    @POST("v1/social/unreadCount/{uid}")
    Observable<UnreadNotificationsResponse> getUnreadCount(@Field("service") String service);

    /**
     * Both headers are fixed for every call. Content-Encoding only declares deflate and nothing
     * here compresses, so the body passed in must already be deflated. revision is a boxed
     * Integer; when it is null, Retrofit leaves it out of the query.
     */
    @Headers({"Content-Encoding: deflate", "Content-Type: application/x-www-form-urlencoded;charset=UTF-8"})
    @POST("v1/social/putState/{uid}?type=user")
    Observable<UserState> putUserState(@Query("userid") long userId, @Query("revision") Integer revision, @Body RequestBody body);

    /**
     * The static type=user in the path comes first, and revision is appended after it only when
     * non-null.
     */
    @GET("v1/social/getState/{uid}?type=user")
    Observable<UserState> getUserState(@Query("revision") Integer revision);

    /**
     * Mixes query parameters with a body object serialized by the Retrofit converter. The
     * primitive needsSignedUrl is always sent.
     */
    @POST("v1/social/flagAd/{uid}")
    Observable<AdReportResponse> flagAd(@Query("queryId") String queryId, @Query("section") String section, @Query("type") String type, @Query("needsSignedUrl") boolean needsSignedUrl, @Body AdReportingBodyFlapWrapper adReportingBodyFlapWrapper);

    @GET("v1/social/unregisterNotification/{uid}")
    Observable<FlapObjectResult> unregisterNotification(@Query("userid") String userId, @Query("registrationId") String registrationId);

    /**
     * force travels in the query string while oid, text, links and parent go in the form body.
     */
    @FormUrlEncoded
    @POST("v1/social/reply/{uid}")
    Observable<FlapObjectResult<Map<String, Object>>> replyToComment(@Field("oid") String oid, @Field("text") String text, @Field("link") List<MentionLink> links, @Field("parent") String parent, @Query("force") boolean force);

    @FormUrlEncoded
    @POST("v1/social/replyRemove/{uid}")
    Observable<FlapObjectResult<Map<String, Object>>> deleteReply(@Field("oid") String oid, @Field("target") String target);

    /**
     * service=flipboard is fixed in the path; pageKey is dropped from the query when null.
     */
    @GET("v1/social/followers/{uid}?service=flipboard")
    Observable<UserListResult> getFollowers(@Query("serviceUserid") String serviceUserId, @Query("pageKey") String pageKey);

    /**
     * Like unfollow, block and unblock below, this is a GET that repeats serviceUserid once per id
     * in the list. A null service or username is left out.
     */
    @GET("v1/social/follow/{uid}")
    Observable<FlapObjectResult> followUsers(@Query("serviceUserid") List<String> serviceUserIds, @Query("service") String service, @Query("username") String username);

    @GET("v1/social/unfollow/{uid}")
    Observable<FlapObjectResult> unfollowUsers(@Query("serviceUserid") List<String> serviceUserIds, @Query("service") String service, @Query("username") String username);

    @GET("v1/social/block/{uid}")
    Observable<FlapObjectResult> blockUsers(@Query("serviceUserid") List<String> serviceUserIds, @Query("service") String service);

    @GET("v1/social/unblock/{uid}")
    Observable<FlapObjectResult> unblockUsers(@Query("serviceUserid") List<String> serviceUserIds, @Query("service") String service);

    @GET("v1/social/blocks/{uid}")
    Observable<BlockedUsersResponse> getBlockedUsers(@Query("service") String service);

    /**
     * Uses the flagItem path with a fixed type=reportUser, and sends flaggedUserId under the name
     * fuid.
     */
    @GET("v1/social/flagItem/{uid}?type=reportUser")
    Observable<FlipboardBaseResponse> flagUser(@Query("fuid") String flaggedUserId, @Query("section") String section);

    /**
     * Same endpoint as flagFeedItem and flagSectionItem; the three differ only in which query
     * values they attach. Null arguments here are omitted rather than sent empty.
     */
    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagItemDetails(@Query("oid") String oid, @Query("section") String section, @Query("url") String url, @Query("type") String type, @Query("commentid") String commentId, @Query("fuid") String flaggedUserId);

    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagFeedItem(@Query("oid") String oid, @Query("section") String section, @Query("url") String url, @Query("type") String type);

    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagSectionItem(@Query("section") String section, @Query("type") String type);

    @GET("v1/social/registerNotification/{uid}")
    Observable<FlapObjectResult> registerNotification(@Query("registrationId") String registrationId);

    @GET("v1/social/activity/{uid}")
    Observable<CommentaryResult<FeedItem>> getSocialActivity(@Query("oid") List<String> oids);

    /**
     * Both nostream=true variants return a parsed SearchResultStream. searchSectionsMedium and
     * searchSectionContent instead hand back the raw ResponseBody for the caller to read and
     * close.
     */
    @GET("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    Observable<SearchResultStream> searchSectionsWithMore(@Query("q") String query, @Query("see_more") String seeMore);

    /**
     * aggregateResultCount is a boxed Integer, so null drops it from the query.
     */
    @GET("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    Observable<SearchResultStream> searchSectionsAggregated(@Query("q") String query, @Query("aggregate_result_count") Integer aggregateResultCount);

    @GET("v1/social/sectionSearch/{uid}?categories=medium2")
    Observable<ResponseBody> searchSectionsMedium(@Query("q") String query, @Query("see_more") String seeMore);

    @GET("v1/social/sectionSearch/{uid}")
    Observable<ResponseBody> searchSectionContent(@Query("q") String query);

    @GET("v1/social/getMyThanksLists/{uid}")
    Observable<MyListResult> getMyThanksLists(@Query("pageKey") String pageKey);

    /**
     * Reuses the getMyFlipboardLists path with the fixed pageKey=local, and passes the coordinates
     * as doubles.
     */
    @GET("v1/social/getMyFlipboardLists/{uid}?pageKey=local")
    Observable<NearbyLocationResponse> getNearbyLocations(@Query("lat") double latitude, @Query("lon") double longitude);

    @GET("v1/curator/magazines/{uid}")
    Observable<MagazineListResult> getMagazines(@Query("ownerid") String ownerId);

    @FormUrlEncoded
    @POST("v1/curator/createMagazine/{uid}")
    Observable<CreateMagazineResponse> createMagazine(@Field("title") String title, @Field("description") String description, @Field("magazineVisibility") String magazineVisibility);

    /**
     * The fixed key parameters are listed in the same order in which Retrofit appends the value
     * parameters: visibility, title, description, then contributorsCanInviteOthers as true or
     * false. Retrofit drops a null value, so each String argument must be non-null to keep the
     * n-th value beside the n-th key.
     */
    @GET("v1/curator/editMagazine/{uid}?key=magazineVisibility&key=title&key=description&key=magazineContributorsCanInviteOthers")
    Observable<FlipboardBaseResponse> editMagazine(@Query("target") String target, @Query("value") String visibility, @Query("value") String title, @Query("value") String description, @Query("value") boolean contributorsCanInviteOthers);

    /**
     * Same endpoint with a single fixed key, magazinePinnedItem, followed by the one value.
     */
    @GET("v1/curator/editMagazine/{uid}?key=magazinePinnedItem")
    Observable<FlipboardBaseResponse> editMagazinePinnedItem(@Query("target") String target, @Query("value") String pinnedItem);

    @GET("v1/curator/contributorMagazines/{uid}")
    Observable<MagazineListResult> getContributorMagazines(@Query("contributorid") String contributorId);

    /**
     * Both ids go in the form body, and both fields are required to be present for the form to be
     * non-empty.
     */
    @FormUrlEncoded
    @POST("v1/curator/moveMagazineAfterMagazine/{uid}")
    Observable<FlapObjectResult> moveMagazineAfterMagazine(@Field("moveId") String moveId, @Field("anchorId") String anchorId);

    @GET("v1/curator/magazineContributors/{uid}")
    Observable<ContributorsResponse> getMagazineContributors(@Query("sectionid") String sectionId);

    @GET("v1/community/join/{uid}")
    Observable<CommunityListResult> joinCommunity(@Query("target") String target);

    @GET("v1/community/unjoin/{uid}")
    Observable<CommunityListResult> leaveCommunity(@Query("target") String target);

    /**
     * limit is a primitive and always sent, while pageKey is omitted when null. getExpertMembers
     * calls the same path with the fixed filter=experts added.
     */
    @GET("v1/community/members/{uid}")
    Observable<ContributorsResponse> getCommunityMembers(@Query("target") String target, @Query("limit") int limit, @Query("pageKey") String pageKey);

    @GET("v1/community/member/{uid}")
    Observable<CommunityListResult> getCommunityMemberships(@Query("ownerid") String ownerId);

    @GET("v1/community/members/{uid}?filter=experts")
    Observable<ContributorsResponse> getExpertMembers(@Query("target") String target, @Query("limit") int limit, @Query("pageKey") String pageKey);

    @GET("v1/packages/listPackages/{uid}")
    Observable<ListStoryboardsResponse> listPackages();

    @Multipart
    @PUT
    Observable<Response<ResponseBody>> uploadPackageFiles(@Url String url, @Header("Cookie") Set<String> cookies, @Part("screenshot.jpg") RequestBody screenshot, @Part("ad.json") RequestBody adJson, @Part("metadata.json") RequestBody metadata);

    /**
     * The leading slash makes this path resolve against the host root, ignoring any path segment
     * in the base URL.
     */
    @GET("/v1/users/edu")
    Observable<UserCommsResponse> getEduUsers();

    /**
     * The varargs become a repeated edu_id parameter, one per id. Calling with no ids sends none,
     * which produces the same request as getEduUsers.
     */
    @GET("/v1/users/edu")
    Observable<UserCommsResponse> getEduUsersById(@Query("edu_id") String... eduIds);

    /**
     * version and localTime are primitives, so both are always in the query.
     */
    @GET("v1/userstate/getCarouselFavorites/{uid}")
    Observable<FavoritesResponse> getCarouselFavorites(@Query("version") int version, @Query("localTime") long localTime);

    /**
     * optOutCarouselFavorites and optInCarouselFavorites post to the same path. They differ only
     * in the field name, removeSections or addSections, which is repeated once per element of the
     * Iterable.
     */
    @FormUrlEncoded
    @POST("v1/userstate/optoutCarouselFavorite/{uid}")
    Observable<FavoritesResponse> optOutCarouselFavorites(@Field("removeSections") Iterable<String> removeSections);

    @FormUrlEncoded
    @POST("v1/userstate/optoutCarouselFavorite/{uid}")
    Observable<FavoritesResponse> optInCarouselFavorites(@Field("addSections") Iterable<String> addSections);

    /**
     * version goes in the query string, while sections repeat as form fields. addCarouselFavorite
     * below uses the same path with one section's id, title and image instead.
     */
    @FormUrlEncoded
    @POST("v1/userstate/addCarouselFavorites/{uid}")
    Observable<AddFavoritesResponse> addCarouselFavoriteSections(@Query("version") int version, @Field("sections") List<String> sections);

    @FormUrlEncoded
    @POST("v1/userstate/addCarouselFavorites/{uid}")
    Observable<AddFavoritesResponse> addCarouselFavorite(@Query("version") int version, @Field("sectionId") String sectionId, @Field("title") String title, @Field("imageURL") String imageUrl);

    @FormUrlEncoded
    @POST("v1/userstate/removeCarouselFavorites/{uid}")
    Observable<FlapObjectResult> removeCarouselFavoriteSections(@Query("version") int version, @Field("sections") List<String> sections);

    /**
     * fromIndex and toIndex are primitive ints, so both are always present in the form.
     */
    @FormUrlEncoded
    @POST("v1/userstate/moveCarouselFavorite/{uid}")
    Observable<FlapObjectResult> moveCarouselFavorite(@Query("version") int version, @Field("fromIndex") int fromIndex, @Field("toIndex") int toIndex);

    /**
     * Takes the ids as one string, unlike deleteBoards, which repeats boardId once per list
     * element. getAllBoards calls the same path with no boardIds parameter.
     */
    @GET("v1/flipboard/boards/{uid}")
    Observable<BoardsResponse> getBoards(@Query("boardIds") String boardIds);

    @GET("v1/flipboard/boards/{uid}")
    Observable<BoardsResponse> getAllBoards();

    /**
     * This POST sends its values in a form body. createBoardWithTopic reaches the same path with a
     * GET and puts everything in the query string.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/createBoard/{uid}")
    Observable<BoardsResponse> createBoard(@Field("title") String title, @Field("description") String description, @Field("addSection") List<String> addSections);

    @GET("v1/flipboard/createBoard/{uid}")
    Observable<BoardsResponse> createBoardWithTopic(@Query("title") String title, @Query("rootTopic") String rootTopic, @Query("addSection") List<String> addSections);

    @GET("v1/flipboard/deleteBoards/{uid}")
    Observable<FlipboardBaseResponse> deleteBoards(@Query("boardId") List<String> boardIds);

    /**
     * Every updateBoard variant sends boardId and a primitive version that is always present. They
     * differ only in which add or remove values they attach. List values repeat their parameter
     * name per element, and a null list is left out.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardInfo(@Query("boardId") String boardId, @Query("title") String title, @Query("description") String description, @Query("version") int version);

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardSections(@Query("boardId") String boardId, @Query("addSection") List<String> addSections, @Query("removeSection") List<String> removeSections, @Query("version") int version);

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> addSectionToBoard(@Query("boardId") String boardId, @Query("addSection") String addSection, @Query("version") int version);

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> addBoardExclusion(@Query("boardId") String boardId, @Query("addExclusion") String addExclusion, @Query("version") int version);

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> removeBoardSection(@Query("boardId") String boardId, @Query("removeSection") String removeSection, @Query("version") int version);

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardMagazines(@Query("boardId") String boardId, @Query("addMagazines") List<String> addMagazines, @Query("version") int version);

    /**
     * ranking is a String, so null omits it while the exclusion lists still go through.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardExclusions(@Query("boardId") String boardId, @Query("addExclusion") List<String> addExclusions, @Query("removeExclusion") List<String> removeExclusions, @Query("ranking") String ranking, @Query("version") int version);

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardRemovalAndExclusion(@Query("boardId") String boardId, @Query("removeSection") List<String> removeSections, @Query("addExclusion") List<String> addExclusions, @Query("version") int version);

    /**
     * forgetCurrentAccount is a boxed Boolean, so null omits the field entirely.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/login/{uid}")
    Observable<UserInfo> loginWithPassword(@Field("username") String username, @Field("password") String password, @Field("forgetCurrentAccount") Boolean forgetCurrentAccount);

    @FormUrlEncoded
    @POST("v1/flipboard/loginWithToken/{uid}")
    Observable<UserInfo> loginWithToken(@Field("service") String service, @Field("access_token") String accessToken, @Field("tokenType") String tokenType);

    @FormUrlEncoded
    @POST("v1/flipboard/loginWithSSOWithToken/{uid}")
    Observable<UserInfo> loginWithSsoToken(@Field("service") String service, @Field("access_token") String accessToken, @Field("tokenType") String tokenType, @Field("api_server_url") String apiServerUrl);

    @FormUrlEncoded
    @POST("v1/flipboard/connectWithSSOWithToken/{uid}")
    Observable<UserInfo> connectWithSsoToken(@Field("service") String service, @Field("access_token") String accessToken, @Field("tokenType") String tokenType, @Field("api_server_url") String apiServerUrl);

    /**
     * slToken travels as the SL-Token header, and Retrofit leaves the header out when it is null.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/connect/{uid}")
    Observable<UserInfo> connectAccount(@Field("email") String email, @Field("realName") String realName, @Field("password") String password, @Field("image") String image, @Field("from") String from, @Header("SL-Token") String slToken);

    @GET("v1/flipboard/checkEmail/{uid}")
    Observable<CheckEmailResponse> checkEmail(@Query("email") String email);

    @FormUrlEncoded
    @POST("v1/flipboard/updateEmail/{uid}")
    Observable<FlapObjectResult<String>> updateEmail(@Field("email") String email);

    /**
     * The avatar is sent as the raw body, with the fixed type=Avatar query value.
     */
    @POST("v1/flipboard/uploadImage/{uid}?type=Avatar")
    Observable<FlapObjectResult<String>> uploadAvatar(@Body RequestBody body);

    /**
     * Same path as updateAccountProfile, but this form carries only privateProfile, so no other
     * profile field is sent.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/updateAccountProfile/{uid}")
    Observable<UserInfo> updateProfilePrivacy(@Field("privateProfile") boolean privateProfile);

    /**
     * generateUsername is a primitive and always sent; any null String argument is dropped from
     * the form.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/updateAccountProfile/{uid}")
    Observable<UserInfo> updateAccountProfile(@Field("realName") String realName, @Field("image") String image, @Field("description") String description, @Field("username") String username, @Field("generateUsername") boolean generateUsername);

    @FormUrlEncoded
    @POST("v1/flipboard/updateAccount/{uid}")
    Observable<UserInfo> updateAccount(@Field("email") String email, @Field("password") String password);

    @FormUrlEncoded
    @POST("v1/flipboard/changePassword/{uid}")
    Observable<FlipboardBaseResponse> changePassword(@Field("password") String password, @Field("newPassword") String newPassword);

    @GET("v1/flipboard/checkUsername/{uid}")
    Observable<CheckUsernameResponse> checkUsername(@Query("username") String username);

    /**
     * states=user and refreshFlipboard=true are fixed, and revisions is appended after them.
     */
    @GET("v1/flipboard/userInfo/{uid}?states=user&refreshFlipboard=true")
    Observable<UserInfo> getUserInfo(@Query("revisions") int revisions);

    @POST("v1/flipboard/logout/{uid}")
    Observable<Object> logout();

    /**
     * ts and undo are primitives and always sent, while type, entity and context are dropped when
     * null.
     */
    @GET("v1/flipboard/negativePreferences/{uid}")
    Observable<FlapObjectResult> setNegativePreference(@Query("type") String type, @Query("entity") String entity, @Query("context") String context, @Query("ts") long timestamp, @Query("undo") boolean undo);

    /**
     * Unlike most paths here, this one has no {uid} segment; loginWithMagicLink uses a literal 0
     * in that position.
     */
    @POST("v1/flipboard/requestMagicLink")
    Observable<FlapObjectResult> requestMagicLink(@Query("email") String email);

    @POST("v1/flipboard/loginWithMagicLink/0")
    Observable<UserInfo> loginWithMagicLink(@Query("email") String email, @Query("token") String token);

    @GET("v1/flipboard/recommendBoards/{uid}?injectLocal=true")
    Observable<RecommendedBoards> recommendBoards();

    @GET("v1/flipboard/customizeBoard/{uid}")
    Observable<CustomizeBoardResponse> customizeBoard(@Query("topicId") String topicId);

    /**
     * Returns a Call, so the caller chooses between execute and enqueue. A null If-None-Match or
     * If-Modified-Since value is left out, which makes the request unconditional.
     */
    @GET("v1/static/{fileName}")
    Call<ResponseBody> getStaticFile(@Path("fileName") String fileName, @Header("If-None-Match") String ifNoneMatch, @Header("If-Modified-Since") String ifModifiedSince, @Query("lang") String lang, @Query("locale") String locale);

    /**
     * Wrapping in Response exposes the status code and headers, so a 304 or an error status
     * arrives as a value instead of an Observable error. queryParams must hold no null keys or
     * values, since Retrofit rejects them with an exception.
     */
    @GET("v1/static/{fileName}")
    Observable<Response<ResponseBody>> getStaticFileWithHeaders(@Path("fileName") String fileName, @Header("If-None-Match") String ifNoneMatch, @Header("If-Modified-Since") String ifModifiedSince, @Query("lang") String lang, @Query("locale") String locale, @QueryMap Map<String, Object> queryParams);

    /**
     * Fixed file name and premium=1 query; the reply is converted straight into
     * ConfigContentGuide.
     */
    @GET("v1/static/contentGuide.json?premium=1")
    Observable<ConfigContentGuide> getContentGuideConfig();

    @GET("v1/flipboard/sectionContentGuide/{uid}")
    Observable<ContentGuideResponse> getSectionContentGuide(@Query("section") String section);

    @POST("v1/users/updateFeed/{uid}")
    @Streaming
    Observable<ResponseBody> updateFeedWithBody(@Query("sections") String sections, @Query("wasAutoRefresh") boolean wasAutoRefresh, @Query("limit") int limit, @Query("coverSections") String coverSections, @Query("ngl") boolean ngl, @QueryMap Map<String, Object> queryParams, @Body RequestBody body);

    /**
     * pageKey is marked encoded, so Retrofit inserts it without percent-encoding, and the caller
     * must pass an already-encoded value.
     */
    @POST("v1/users/updateFeed/{uid}")
    @Streaming
    Observable<ResponseBody> updateFeedPaged(@Query("sections") String sections, @Query("limit") int limit, @Query(encoded = true, value = "pageKey") String pageKey, @Query("ngl") boolean ngl);

    /**
     * nostream=1 and flushCache=1 are fixed, and the reply is parsed into a FeedItemStream instead
     * of being streamed.
     */
    @POST("v1/users/updateFeed/{uid}?nostream=1&flushCache=1")
    Observable<FeedItemStream> updateFeedNoStream(@Query("sections") String sections);

    @GET("v1/users/updateFeed/{uid}")
    Observable<ResponseBody> updateFeedSections(@Query("sections") String sections);
}
