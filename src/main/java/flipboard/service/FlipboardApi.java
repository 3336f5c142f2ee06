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

import gk.l_2;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kn.a0_2;

import nn.a_2;
import nn.c_2;
import nn.e_2;
import nn.f_2;
import nn.i_2;
import nn.k_2;
import nn.o_2;
import nn.p_2;
import nn.q_2;
import nn.s_2;
import nn.t_2;
import nn.u_2;
import nn.w_2;
import nn.y_2;

/**
 * Most paths end in a {uid} segment that no method parameter fills. Several endpoints are declared
 * more than once with different fixed query strings or parameter sets, so pick the variant whose
 * parameters match what the server should receive.
 */
public interface FlipboardApi {
    @o_2("v1/social/like/{uid}")
    l_2<FlapObjectResult> likeItem(@t_2("oid") String oid);

    @o_2("v1/social/unlike/{uid}")
    l_2<FlapObjectResult> unlike(@t_2("oid") String oid);

    @f_2("v1/social/vote/{uid}")
    l_2<FlapObjectResult> voteOnItem(@t_2("oid") String oid, @t_2("vote") String vote);

    @f_2("v1/social/reserveURL/{uid}")
    l_2<FlapObjectResult<String>> reserveUrl();

    @f_2("v1/social/commentary/{uid}")
    l_2<CommentaryResult<FeedItem>> getCommentary(@t_2("oid") List<String> oids, @t_2("global") boolean global);

    @f_2("v1/social/comments/{uid}")
    l_2<CommentaryResult<FeedItem>> getComments(@t_2("oid") String oid);

    @e_2
    @o_2("v1/social/shortenSection/{uid}")
    l_2<ShortenSectionResponse> shortenSection(@c_2("sectionid") String sectionId, @c_2("title") String title, @c_2("imageURL") String imageUrl, @c_2("createAction") String createAction, @c_2("event_data.rootTopic") String rootTopic);

    @e_2
    @o_2("v1/social/shortenURL/{uid}")
    l_2<ShortenURLResponse> shortenUrl(@c_2("url") String url, @c_2("oid") String oid);

    @e_2
    @o_2("v1/social/lengthenURL/{uid}")
    l_2<LengthenURLResponse> lengthenUrl(@c_2("url") String url);

    @e_2
    @o_2("v1/social/compose/{uid}")
    l_2<FlapObjectResult<String>> composeSocialPost(@c_2("message") String message, @c_2("service") String service, @c_2("url") String url, @c_2("sectionid") String sectionId, @c_2("target") List<String> targets, @c_2("link") List<MentionLink> links);

    @o_2("v1/social/imageURL/{uid}")
    l_2<FlapObjectResult<String>> uploadSocialImage(@t_2("width") int width, @t_2("height") int height, @t_2("reserved") String reserved, @a_2 tm.c0_2 body);

    @e_2
    @o_2("v1/social/unreadCount/{uid}")
    l_2<UnreadNotificationsResponse> getUnreadCount(@c_2("service") String service);

    /**
     * The body must already be deflate-compressed before it is passed in, because these fixed
     * headers declare that encoding and nothing in this declaration compresses it.
     */
    @k_2({"Content-Encoding: deflate", "Content-Type: application/x-www-form-urlencoded;charset=UTF-8"})
    @o_2("v1/social/putState/{uid}?type=user")
    l_2<UserState> putUserState(@t_2("userid") long userId, @t_2("revision") Integer revision, @a_2 tm.c0_2 body);

    @f_2("v1/social/getState/{uid}?type=user")
    l_2<UserState> getUserState(@t_2("revision") Integer revision);

    @o_2("v1/social/flagAd/{uid}")
    l_2<AdReportResponse> flagAd(@t_2("queryId") String queryId, @t_2("section") String section, @t_2("type") String type, @t_2("needsSignedUrl") boolean needsSignedUrl, @a_2 AdReportingBodyFlapWrapper adReportingBodyFlapWrapper);

    @f_2("v1/social/unregisterNotification/{uid}")
    l_2<FlapObjectResult> unregisterNotification(@t_2("userid") String userId, @t_2("registrationId") String registrationId);

    @e_2
    @o_2("v1/social/reply/{uid}")
    l_2<FlapObjectResult<Map<String, Object>>> replyToComment(@c_2("oid") String oid, @c_2("text") String text, @c_2("link") List<MentionLink> links, @c_2("parent") String parent, @t_2("force") boolean force);

    @e_2
    @o_2("v1/social/replyRemove/{uid}")
    l_2<FlapObjectResult<Map<String, Object>>> deleteReply(@c_2("oid") String oid, @c_2("target") String target);

    @f_2("v1/social/followers/{uid}?service=flipboard")
    l_2<UserListResult> getFollowers(@t_2("serviceUserid") String serviceUserId, @t_2("pageKey") String pageKey);

    @f_2("v1/social/follow/{uid}")
    l_2<FlapObjectResult> followUsers(@t_2("serviceUserid") List<String> serviceUserIds, @t_2("service") String service, @t_2("username") String username);

    @f_2("v1/social/unfollow/{uid}")
    l_2<FlapObjectResult> unfollowUsers(@t_2("serviceUserid") List<String> serviceUserIds, @t_2("service") String service, @t_2("username") String username);

    @f_2("v1/social/block/{uid}")
    l_2<FlapObjectResult> blockUsers(@t_2("serviceUserid") List<String> serviceUserIds, @t_2("service") String service);

    @f_2("v1/social/unblock/{uid}")
    l_2<FlapObjectResult> unblockUsers(@t_2("serviceUserid") List<String> serviceUserIds, @t_2("service") String service);

    @f_2("v1/social/blocks/{uid}")
    l_2<BlockedUsersResponse> getBlockedUsers(@t_2("service") String service);

    /**
     * flagUser, flagItemDetails, flagFeedItem and flagSectionItem all share this path. flagUser
     * fixes type=reportUser in the path. The other three take type as a parameter.
     */
    @f_2("v1/social/flagItem/{uid}?type=reportUser")
    l_2<FlipboardBaseResponse> flagUser(@t_2("fuid") String flaggedUserId, @t_2("section") String section);

    @f_2("v1/social/flagItem/{uid}")
    l_2<FlipboardBaseResponse> flagItemDetails(@t_2("oid") String oid, @t_2("section") String section, @t_2("url") String url, @t_2("type") String type, @t_2("commentid") String commentId, @t_2("fuid") String flaggedUserId);

    @f_2("v1/social/flagItem/{uid}")
    l_2<FlipboardBaseResponse> flagFeedItem(@t_2("oid") String oid, @t_2("section") String section, @t_2("url") String url, @t_2("type") String type);

    @f_2("v1/social/flagItem/{uid}")
    l_2<FlipboardBaseResponse> flagSectionItem(@t_2("section") String section, @t_2("type") String type);

    @f_2("v1/social/registerNotification/{uid}")
    l_2<FlapObjectResult> registerNotification(@t_2("registrationId") String registrationId);

    @f_2("v1/social/activity/{uid}")
    l_2<CommentaryResult<FeedItem>> getSocialActivity(@t_2("oid") List<String> oids);

    /**
     * searchSectionsWithMore, searchSectionsAggregated and searchSectionsMedium share this path
     * and the medium2 category. Only the nostream=true variants are declared to return a parsed
     * SearchResultStream.
     */
    @f_2("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    l_2<SearchResultStream> searchSectionsWithMore(@t_2("q") String query, @t_2("see_more") String seeMore);

    @f_2("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    l_2<SearchResultStream> searchSectionsAggregated(@t_2("q") String query, @t_2("aggregate_result_count") Integer aggregateResultCount);

    @f_2("v1/social/sectionSearch/{uid}?categories=medium2")
    l_2<tm.e0_2> searchSectionsMedium(@t_2("q") String query, @t_2("see_more") String seeMore);

    @f_2("v1/social/sectionSearch/{uid}")
    l_2<tm.e0_2> searchSectionContent(@t_2("q") String query);

    @f_2("v1/social/getMyThanksLists/{uid}")
    l_2<MyListResult> getMyThanksLists(@t_2("pageKey") String pageKey);

    /**
     * The fixed pageKey=local in the path is what separates this from an ordinary list request.
     */
    @f_2("v1/social/getMyFlipboardLists/{uid}?pageKey=local")
    l_2<NearbyLocationResponse> getNearbyLocations(@t_2("lat") double latitude, @t_2("lon") double longitude);

    @f_2("v1/curator/magazines/{uid}")
    l_2<MagazineListResult> getMagazines(@t_2("ownerid") String ownerId);

    @e_2
    @o_2("v1/curator/createMagazine/{uid}")
    l_2<CreateMagazineResponse> createMagazine(@c_2("title") String title, @c_2("description") String description, @c_2("magazineVisibility") String magazineVisibility);

    /**
     * The four value parameters pair with the four key entries in the path by position:
     * visibility, title, description, contributorsCanInviteOthers. Reordering either side sends a
     * value under the wrong key.
     */
    @f_2("v1/curator/editMagazine/{uid}?key=magazineVisibility&key=title&key=description&key=magazineContributorsCanInviteOthers")
    l_2<FlipboardBaseResponse> editMagazine(@t_2("target") String target, @t_2("value") String visibility, @t_2("value") String title, @t_2("value") String description, @t_2("value") boolean contributorsCanInviteOthers);

    @f_2("v1/curator/editMagazine/{uid}?key=magazinePinnedItem")
    l_2<FlipboardBaseResponse> editMagazinePinnedItem(@t_2("target") String target, @t_2("value") String pinnedItem);

    @f_2("v1/curator/contributorMagazines/{uid}")
    l_2<MagazineListResult> getContributorMagazines(@t_2("contributorid") String contributorId);

    @e_2
    @o_2("v1/curator/moveMagazineAfterMagazine/{uid}")
    l_2<FlapObjectResult> moveMagazineAfterMagazine(@c_2("moveId") String moveId, @c_2("anchorId") String anchorId);

    @f_2("v1/curator/magazineContributors/{uid}")
    l_2<ContributorsResponse> getMagazineContributors(@t_2("sectionid") String sectionId);

    @f_2("v1/community/join/{uid}")
    l_2<CommunityListResult> joinCommunity(@t_2("target") String target);

    @f_2("v1/community/unjoin/{uid}")
    l_2<CommunityListResult> leaveCommunity(@t_2("target") String target);

    @f_2("v1/community/members/{uid}")
    l_2<ContributorsResponse> getCommunityMembers(@t_2("target") String target, @t_2("limit") int limit, @t_2("pageKey") String pageKey);

    @f_2("v1/community/member/{uid}")
    l_2<CommunityListResult> getCommunityMemberships(@t_2("ownerid") String ownerId);

    @f_2("v1/community/members/{uid}?filter=experts")
    l_2<ContributorsResponse> getExpertMembers(@t_2("target") String target, @t_2("limit") int limit, @t_2("pageKey") String pageKey);

    @f_2("v1/packages/listPackages/{uid}")
    l_2<ListStoryboardsResponse> listPackages();

    /**
     * The caller supplies the full target url and the Cookie values itself. The three body parts
     * go out under the fixed names screenshot.jpg, ad.json and metadata.json.
     */
    @nn.l_2
    @p_2
    l_2<a0_2<tm.e0_2>> uploadPackageFiles(@y_2 String url, @i_2("Cookie") Set<String> cookies, @q_2("screenshot.jpg") tm.c0_2 screenshot, @q_2("ad.json") tm.c0_2 adJson, @q_2("metadata.json") tm.c0_2 metadata);

    /**
     * This path starts with "/", unlike the others. Under standard URL resolution that resolves
     * from the host root, so any path prefix in the base URL is dropped. For example, a base of
     * host/api/ gives host/v1/users/edu, not host/api/v1/users/edu.
     */
    @f_2("/v1/users/edu")
    l_2<UserCommsResponse> getEduUsers();

    /**
     * This is the same endpoint as getEduUsers, with an edu_id added for each id passed.
     */
    @f_2("/v1/users/edu")
    l_2<UserCommsResponse> getEduUsersById(@t_2("edu_id") String... eduIds);

    @f_2("v1/userstate/getCarouselFavorites/{uid}")
    l_2<FavoritesResponse> getCarouselFavorites(@t_2("version") int version, @t_2("localTime") long localTime);

    /**
     * Opt-out and opt-in use the same path. Only the form field name, removeSections or
     * addSections, tells the two requests apart.
     */
    @e_2
    @o_2("v1/userstate/optoutCarouselFavorite/{uid}")
    l_2<FavoritesResponse> optOutCarouselFavorites(@c_2("removeSections") Iterable<String> removeSections);

    @e_2
    @o_2("v1/userstate/optoutCarouselFavorite/{uid}")
    l_2<FavoritesResponse> optInCarouselFavorites(@c_2("addSections") Iterable<String> addSections);

    /**
     * addCarouselFavoriteSections and addCarouselFavorite share this path. One sends a list under
     * sections. The other sends a single sectionId with its title and image.
     */
    @e_2
    @o_2("v1/userstate/addCarouselFavorites/{uid}")
    l_2<AddFavoritesResponse> addCarouselFavoriteSections(@t_2("version") int version, @c_2("sections") List<String> sections);

    @e_2
    @o_2("v1/userstate/addCarouselFavorites/{uid}")
    l_2<AddFavoritesResponse> addCarouselFavorite(@t_2("version") int version, @c_2("sectionId") String sectionId, @c_2("title") String title, @c_2("imageURL") String imageUrl);

    @e_2
    @o_2("v1/userstate/removeCarouselFavorites/{uid}")
    l_2<FlapObjectResult> removeCarouselFavoriteSections(@t_2("version") int version, @c_2("sections") List<String> sections);

    /**
     * fromIndex and toIndex are positions in the carousel favorites list as held for the given
     * version.
     */
    @e_2
    @o_2("v1/userstate/moveCarouselFavorite/{uid}")
    l_2<FlapObjectResult> moveCarouselFavorite(@t_2("version") int version, @c_2("fromIndex") int fromIndex, @c_2("toIndex") int toIndex);

    @f_2("v1/flipboard/boards/{uid}")
    l_2<BoardsResponse> getBoards(@t_2("boardIds") String boardIds);

    @f_2("v1/flipboard/boards/{uid}")
    l_2<BoardsResponse> getAllBoards();

    /**
     * createBoard sends its fields as form fields. createBoardWithTopic below uses the same path
     * but sends everything as query parameters and adds rootTopic.
     */
    @e_2
    @o_2("v1/flipboard/createBoard/{uid}")
    l_2<BoardsResponse> createBoard(@c_2("title") String title, @c_2("description") String description, @c_2("addSection") List<String> addSections);

    @f_2("v1/flipboard/createBoard/{uid}")
    l_2<BoardsResponse> createBoardWithTopic(@t_2("title") String title, @t_2("rootTopic") String rootTopic, @t_2("addSection") List<String> addSections);

    @f_2("v1/flipboard/deleteBoards/{uid}")
    l_2<FlipboardBaseResponse> deleteBoards(@t_2("boardId") List<String> boardIds);

    /**
     * Every updateBoard variant below shares this path. Each sends only the add/remove/exclusion
     * parameters it declares, and each carries a board version.
     */
    @f_2("v1/flipboard/updateBoard/{uid}")
    l_2<BoardsResponse> updateBoardInfo(@t_2("boardId") String boardId, @t_2("title") String title, @t_2("description") String description, @t_2("version") int version);

    @f_2("v1/flipboard/updateBoard/{uid}")
    l_2<BoardsResponse> updateBoardSections(@t_2("boardId") String boardId, @t_2("addSection") List<String> addSections, @t_2("removeSection") List<String> removeSections, @t_2("version") int version);

    @f_2("v1/flipboard/updateBoard/{uid}")
    l_2<BoardsResponse> addSectionToBoard(@t_2("boardId") String boardId, @t_2("addSection") String addSection, @t_2("version") int version);

    @f_2("v1/flipboard/updateBoard/{uid}")
    l_2<BoardsResponse> addBoardExclusion(@t_2("boardId") String boardId, @t_2("addExclusion") String addExclusion, @t_2("version") int version);

    @f_2("v1/flipboard/updateBoard/{uid}")
    l_2<BoardsResponse> removeBoardSection(@t_2("boardId") String boardId, @t_2("removeSection") String removeSection, @t_2("version") int version);

    @f_2("v1/flipboard/updateBoard/{uid}")
    l_2<BoardsResponse> updateBoardMagazines(@t_2("boardId") String boardId, @t_2("addMagazines") List<String> addMagazines, @t_2("version") int version);

    @f_2("v1/flipboard/updateBoard/{uid}")
    l_2<BoardsResponse> updateBoardExclusions(@t_2("boardId") String boardId, @t_2("addExclusion") List<String> addExclusions, @t_2("removeExclusion") List<String> removeExclusions, @t_2("ranking") String ranking, @t_2("version") int version);

    @f_2("v1/flipboard/updateBoard/{uid}")
    l_2<BoardsResponse> updateBoardRemovalAndExclusion(@t_2("boardId") String boardId, @t_2("removeSection") List<String> removeSections, @t_2("addExclusion") List<String> addExclusions, @t_2("version") int version);

    @e_2
    @o_2("v1/flipboard/login/{uid}")
    l_2<UserInfo> loginWithPassword(@c_2("username") String username, @c_2("password") String password, @c_2("forgetCurrentAccount") Boolean forgetCurrentAccount);

    @e_2
    @o_2("v1/flipboard/loginWithToken/{uid}")
    l_2<UserInfo> loginWithToken(@c_2("service") String service, @c_2("access_token") String accessToken, @c_2("tokenType") String tokenType);

    @e_2
    @o_2("v1/flipboard/loginWithSSOWithToken/{uid}")
    l_2<UserInfo> loginWithSsoToken(@c_2("service") String service, @c_2("access_token") String accessToken, @c_2("tokenType") String tokenType, @c_2("api_server_url") String apiServerUrl);

    @e_2
    @o_2("v1/flipboard/connectWithSSOWithToken/{uid}")
    l_2<UserInfo> connectWithSsoToken(@c_2("service") String service, @c_2("access_token") String accessToken, @c_2("tokenType") String tokenType, @c_2("api_server_url") String apiServerUrl);

    @e_2
    @o_2("v1/flipboard/connect/{uid}")
    l_2<UserInfo> connectAccount(@c_2("email") String email, @c_2("realName") String realName, @c_2("password") String password, @c_2("image") String image, @c_2("from") String from, @i_2("SL-Token") String slToken);

    @f_2("v1/flipboard/checkEmail/{uid}")
    l_2<CheckEmailResponse> checkEmail(@t_2("email") String email);

    @e_2
    @o_2("v1/flipboard/updateEmail/{uid}")
    l_2<FlapObjectResult<String>> updateEmail(@c_2("email") String email);

    @o_2("v1/flipboard/uploadImage/{uid}?type=Avatar")
    l_2<FlapObjectResult<String>> uploadAvatar(@a_2 tm.c0_2 body);

    @e_2
    @o_2("v1/flipboard/updateAccountProfile/{uid}")
    l_2<UserInfo> updateProfilePrivacy(@c_2("privateProfile") boolean privateProfile);

    @e_2
    @o_2("v1/flipboard/updateAccountProfile/{uid}")
    l_2<UserInfo> updateAccountProfile(@c_2("realName") String realName, @c_2("image") String image, @c_2("description") String description, @c_2("username") String username, @c_2("generateUsername") boolean generateUsername);

    @e_2
    @o_2("v1/flipboard/updateAccount/{uid}")
    l_2<UserInfo> updateAccount(@c_2("email") String email, @c_2("password") String password);

    @e_2
    @o_2("v1/flipboard/changePassword/{uid}")
    l_2<FlipboardBaseResponse> changePassword(@c_2("password") String password, @c_2("newPassword") String newPassword);

    @f_2("v1/flipboard/checkUsername/{uid}")
    l_2<CheckUsernameResponse> checkUsername(@t_2("username") String username);

    @f_2("v1/flipboard/userInfo/{uid}?states=user&refreshFlipboard=true")
    l_2<UserInfo> getUserInfo(@t_2("revisions") int revisions);

    @o_2("v1/flipboard/logout/{uid}")
    l_2<Object> logout();

    /**
     * A second call with the same type, entity and context and undo set to true is the way to
     * reverse a preference.
     */
    @f_2("v1/flipboard/negativePreferences/{uid}")
    l_2<FlapObjectResult> setNegativePreference(@t_2("type") String type, @t_2("entity") String entity, @t_2("context") String context, @t_2("ts") long timestamp, @t_2("undo") boolean undo);

    /**
     * This path has no uid segment.
     */
    @o_2("v1/flipboard/requestMagicLink")
    l_2<FlapObjectResult> requestMagicLink(@t_2("email") String email);

    /**
     * The uid segment here is the literal 0, so there is no placeholder to fill.
     */
    @o_2("v1/flipboard/loginWithMagicLink/0")
    l_2<UserInfo> loginWithMagicLink(@t_2("email") String email, @t_2("token") String token);

    @f_2("v1/flipboard/recommendBoards/{uid}?injectLocal=true")
    l_2<RecommendedBoards> recommendBoards();

    @f_2("v1/flipboard/customizeBoard/{uid}")
    l_2<CustomizeBoardResponse> customizeBoard(@t_2("topicId") String topicId);

    /**
     * Passing the stored ETag and Last-Modified values as If-None-Match and If-Modified-Since lets
     * the server answer 304 Not Modified with no body. A caller must therefore handle an empty
     * response when the file is unchanged.
     */
    @f_2("v1/static/{fileName}")
    kn.b_2<tm.e0_2> getStaticFile(@s_2("fileName") String fileName, @i_2("If-None-Match") String ifNoneMatch, @i_2("If-Modified-Since") String ifModifiedSince, @t_2("lang") String lang, @t_2("locale") String locale);

    /**
     * This is the same endpoint as getStaticFile, with extra query parameters taken from the map.
     */
    @f_2("v1/static/{fileName}")
    l_2<a0_2<tm.e0_2>> getStaticFileWithHeaders(@s_2("fileName") String fileName, @i_2("If-None-Match") String ifNoneMatch, @i_2("If-Modified-Since") String ifModifiedSince, @t_2("lang") String lang, @t_2("locale") String locale, @u_2 Map<String, Object> queryParams);

    @f_2("v1/static/contentGuide.json?premium=1")
    l_2<ConfigContentGuide> getContentGuideConfig();

    @f_2("v1/flipboard/sectionContentGuide/{uid}")
    l_2<ContentGuideResponse> getSectionContentGuide(@t_2("section") String section);

    @o_2("v1/users/updateFeed/{uid}")
    @w_2
    l_2<tm.e0_2> updateFeedWithBody(@t_2("sections") String sections, @t_2("wasAutoRefresh") boolean wasAutoRefresh, @t_2("limit") int limit, @t_2("coverSections") String coverSections, @t_2("ngl") boolean ngl, @u_2 Map<String, Object> queryParams, @a_2 tm.c0_2 body);

    /**
     * pageKey is marked encoded, so it must arrive already URL-escaped. Escaping it again would
     * corrupt the key.
     */
    @o_2("v1/users/updateFeed/{uid}")
    @w_2
    l_2<tm.e0_2> updateFeedPaged(@t_2("sections") String sections, @t_2("limit") int limit, @t_2(encoded = true, value = "pageKey") String pageKey, @t_2("ngl") boolean ngl);

    /**
     * flushCache=1 and nostream=1 are fixed here. This is the only updateFeed variant declared to
     * return a parsed FeedItemStream.
     */
    @o_2("v1/users/updateFeed/{uid}?nostream=1&flushCache=1")
    l_2<FeedItemStream> updateFeedNoStream(@t_2("sections") String sections);

    @f_2("v1/users/updateFeed/{uid}")
    l_2<tm.e0_2> updateFeedSections(@t_2("sections") String sections);
}
