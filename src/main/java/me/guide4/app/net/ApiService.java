/*
 * Declares the REST API as a Retrofit interface: each method maps to one HTTP verb and path, with
 * path segments, query parameters, JSON bodies and multipart parts bound from its arguments.
 * ApiServiceHelper builds the implementation, so every call carries the auth and user-agent
 * headers and uses its Gson setup. Each method returns the Response wrapper, whose status, data
 * and errors fields callers must check; only the data type differs between methods. Overloads
 * without page and per_page simply omit those query parameters.
 */
package me.guide4.app.net;

import java.util.HashMap;
import java.util.List;

import me.guide4.app.model.Meta;
import me.guide4.app.model.Session;
import me.guide4.app.model.UsedLanguages;
import me.guide4.app.model.UserAccount;
import me.guide4.app.model.entity.Comment;
import me.guide4.app.model.entity.Guide;
import me.guide4.app.model.entity.PaymentTransaction;
import me.guide4.app.model.entity.PurchaseTransaction;
import me.guide4.app.model.request.AccountRequest;
import me.guide4.app.model.request.CommentRequest;
import me.guide4.app.model.request.PasswordRequest;
import me.guide4.app.model.request.PurchaseCreditsRequest;
import me.guide4.app.model.request.PurchaseGuideRequest;
import me.guide4.app.model.request.SearchRequest;
import me.guide4.app.model.request.SessionRequest;
import me.guide4.app.model.request.SocialRequest;
import me.guide4.app.model.response.PurchaseCreditsResponse;
import me.guide4.app.model.rest.Response;

import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedOutput;

/**
 * Methods return values instead of taking callbacks, so Retrofit runs each one synchronously on
 * the calling thread, and network or HTTP failures surface as a thrown RetrofitError.
 */
public interface ApiService {

    //------------------------------------------------ CONSTANTS ---------------------------------------------------

    @GET("/api/constants")
    Response<Object> getConstants();

    /**
     * The languages subpath of the constants resource, parsed into UsedLanguages rather than the
     * untyped Object that getConstants returns.
     */
    @GET("/api/constants/langs")
    Response<UsedLanguages> getUsedLanguages();

    //-------------------------------------------- SESSION --------------------------------------------------

    @POST("/api/sessions")
    Response<Session> createSession(@Body SessionRequest request);

    /**
     * Posts the provider and code to the social endpoint and returns a Session, as createSession
     * does; the provider string in the request selects the service.
     */
    @POST("/api/social")
    Response<Session> createSessionViaFB(@Body SocialRequest request);

    /**
     * Retrofit URL-encodes the session id when it puts it into the path.
     */
    @GET("/api/sessions/{session_id}")
    Response<Session> getSession(@Path("session_id") String sessionId);

    /**
     * The whole SessionRequest is the PUT body; null strings are dropped from the JSON because the
     * Gson instance does not serialize nulls, but both booleans are always sent.
     */
    @PUT("/api/sessions/{session_id}")
    Response<Session> updateSession(@Body SessionRequest request, @Path("session_id") String sessionId);

    /**
     * Data is typed String; Gson accepts a JSON string, number or boolean in d.
     */
    @DELETE("/api/sessions/{session_id}")
    Response<String> deleteSession(@Path("session_id") String sessionId);

    //---------------------------------------------- ACCOUNT ---------------------------------------------------

    @POST("/api/accounts/simple")
    Response<UserAccount> createAccount(@Body AccountRequest request);


    /**
     * Account ids are int path values, unlike the String gids of the draft calls.
     */
    @GET("/api/accounts/{account_id}")
    Response<UserAccount> getAccount(@Path("account_id") int accountId);

    /**
     * Reuses AccountRequest, and because nulls are dropped, only the fields the caller set (for
     * example just displayName) reach the body.
     */
    @PUT("/api/accounts/{account_id}")
    Response<UserAccount> updateAccount(@Body AccountRequest request, @Path("account_id") int accountId);

    @DELETE("/api/accounts/{account_id}")
    Response<String> deleteAccount(@Path("account_id") int accountId);

    /**
     * Uses a separate password path keyed by account id; the body sends old_password and password.
     */
    @PUT("/api/password/{account_id}")
    Response<String> updatePassword(@Body PasswordRequest request, @Path("account_id") int accountId);

    //--------------------------------------------- GUIDES ----------------------------------------------------

    @GET("/api/marketplace/sorted/{sorting}")
    Response<List<Guide>> getGuidesBySorting(@Path("sorting") String sorting, @Query("page") int page, @Query("per_page") int perPage);
    /**
     * Same path as the three-argument overload; Retrofit skips a null lang or countryCode, so
     * passing both as null sends the same request as the shorter overload.
     */
    @GET("/api/marketplace/sorted/{sorting}")
    Response<List<Guide>> getGuidesBySorting(@Path("sorting") String sorting, @Query("page") int page, @Query("per_page") int perPage, @Query("lang") String lang, @Query("country_code") String countryCode);

    /**
     * The filter goes in the POST body under q, while paging stays in the query string.
     */
    @POST("/api/marketplace/search")
    Response<List<Guide>> getGuidesBySortingAndFilter(@Body SearchRequest request, @Query("page") int page, @Query("per_page") int perPage);

    /**
     * Unpaged: sends no page or per_page parameters.
     */
    @GET("/api/marketplace/guides/{guide_class_id}")
    Response<List<Guide>> getGuidesByClassId(@Path("guide_class_id") int guideClassId);
    /**
     * Paged form of the class-id lookup.
     */
    @GET("/api/marketplace/guides/{guide_class_id}")
    Response<List<Guide>> getGuidesByClassId(@Path("guide_class_id") int guideClassId, @Query("page") int page, @Query("per_page") int perPage);

    /**
     * Unpaged listing of marketplace guides.
     */
    @GET("/api/marketplace/guides")
    Response<List<Guide>> getGuides();
    /**
     * Paged listing, for example page=2 and per_page=20.
     */
    @GET("/api/marketplace/guides")
    Response<List<Guide>> getGuides(@Query("page") int page, @Query("per_page") int perPage);

    /**
     * Guide results, including those inside lists, go through the GuideConverter registered in the
     * helper instead of plain field reflection.
     */
    @GET("/api/marketplace/{gid}")
    Response<Guide> getGuide(@Path("gid") int gid);

    /**
     * Preview form of a single guide, still parsed as a Guide.
     */
    @GET("/api/marketplace/{gid}/preview")
    Response<Guide> getGuidePreview(@Path("gid") int gid);

    /**
     * Arguments run page, gid, perPage; Retrofit binds them by annotation, so the order matters
     * only to callers.
     */
    @GET("/api/marketplace/{gid}/related")
    Response<List<Guide>> getGuideRelated(@Query("page") int page, @Path("gid") int gid, @Query("per_page") int perPage);

    /**
     * per_page=all is fixed in the path string, so this overload always sends it and takes no
     * paging arguments.
     */
    @GET("/api/marketplace/purchased?per_page=all")
    Response<List<Guide>> getGuidesPurchased();

    /**
     * Paged form; the caller's perPage replaces the fixed all value.
     */
    @GET("/api/marketplace/purchased")
    Response<List<Guide>> getGuidesPurchased(@Query("page") int page, @Query("per_page") int perPage);

    /**
     * Posts with no body to the version subpath of a marketplace gid and returns a Guide.
     */
    @POST("/api/marketplace/{gid}/version")
    Response<Guide> newGuide(@Path("gid") int gid);

    /**
     * Bodiless POST; the result is parsed as a Guide.
     */
    @POST("/api/marketplace/{gid}/clone")
    Response<Guide> cloneGuide(@Path("gid") int gid);

    /**
     * Data is typed String, like the other deletes except deleteDraft.
     */
    @DELETE("/api/marketplace/{gid}")
    Response<String> deleteGuide(@Path("gid") int gid);

    //------------------------------------------------ DRAFTS -----------------------------------------------------------

    @GET("/api/drafts")
    Response<List<Guide>> getDrafts();
    /**
     * Paged listing of drafts.
     */
    @GET("/api/drafts")
    Response<List<Guide>> getDrafts(@Query("page") int page, @Query("per_page") int perPage);

    /**
     * Draft gids are String path values, while marketplace calls take an int gid.
     */
    @GET("/api/drafts/{gid}")
    Response<Guide> getDraft(@Path("gid") String gid);

    /**
     * Preview of a draft, parsed as a Guide.
     */
    @GET("/api/drafts/{gid}/preview")
    Response<Guide> getDraftPreview(@Path("gid") String gid);

    /**
     * Sits under the marketplace path although it is grouped with the drafts; unpaged.
     */
    @GET("/api/marketplace/published")
    Response<List<Guide>> getGuidesPublished();
    /**
     * Paged listing of published guides.
     */
    @GET("/api/marketplace/published")
    Response<List<Guide>> getGuidesPublished(@Query("page") int page, @Query("per_page") int perPage);

    /**
     * Guides listed by author account id, with no paging.
     */
    @GET("/api/marketplace/author/{accountId}")
    Response<List<Guide>> getGuidesByAuthor(@Path("accountId") int accountId);
    /**
     * Paged form of the author listing.
     */
    @GET("/api/marketplace/author/{accountId}")
    Response<List<Guide>> getGuidesByAuthor(@Path("accountId") int accountId, @Query("page") int page, @Query("per_page") int perPage);

    @POST("/api/drafts")
    Response<Guide> createDraft(@Body Guide guide);

    /**
     * Sends the full Guide as the PUT body for the draft named by its String gid.
     */
    @PUT("/api/drafts/{gid}")
    Response<Guide> updateDraft(@Body Guide guide, @Path("gid") String gid);

    /**
     * Bodiless POST; the result is parsed as a Guide.
     */
    @POST("/api/drafts/{gid}/clone")
    Response<Guide> cloneDraft(@Path("gid") String gid);

    /**
     * Unlike the other deletes, the data is parsed as a Guide rather than a String.
     */
    @DELETE("/api/drafts/{gid}")
    Response<Guide> deleteDraft(@Path("gid") String gid);

    /**
     * Bodiless POST to the published subpath; the result is parsed as a Guide.
     */
    @POST("/api/drafts/{gid}/published")
    Response<Guide> publishDraft(@Path("gid") String gid);

    //------------------------------------------------- COMMENTS ---------------------------------------------------------

    @GET("/api/marketplace/{gid}/comments")
    Response<List<Comment>> getComments(@Path("gid") int gid);
    /**
     * Paged comments of a marketplace guide.
     */
    @GET("/api/marketplace/{gid}/comments")
    Response<List<Comment>> getComments(@Path("gid") int gid, @Query("page") int page, @Query("per_page") int perPage);

    /**
     * Both the guide id and the comment id are needed to address a single comment.
     */
    @GET("/api/marketplace/{gid}/comments/{commentId}")
    Response<Comment> getComment(@Path("gid") int gid, @Path("commentId") int commentId);

    /**
     * The body sends score and text; the guide comes from the path.
     */
    @POST("/api/marketplace/{gid}/comments")
    Response<Comment> createComment(@Body CommentRequest request, @Path("gid") int gid);

    /**
     * The same CommentRequest shape as create, sent with PUT to the comment's path.
     */
    @PUT("/api/marketplace/{gid}/comments/{commentId}")
    Response<Comment> updateComment(@Body CommentRequest request, @Path("gid") int gid,  @Path("commentId") int commentId);

    /**
     * Data is typed String.
     */
    @DELETE("/api/marketplace/{gid}/comments/{commentId}")
    Response<String> deleteComment(@Path("gid") int gid, @Path("commentId") int commentId);

    //------------------------------------------------- TRANSACTIONS ---------------------------------------------------------

    @GET("/api/transactions/earnings")
    Response<List<PurchaseTransaction>> getTransactionsEarnings(@Query("page") int page, @Query("per_page") int perPage);

    /**
     * The same paged PurchaseTransaction shape as earnings, from the expenses path.
     */
    @GET("/api/transactions/expenses")
    Response<List<PurchaseTransaction>> getTransactionsExpenses(@Query("page") int page, @Query("per_page") int perPage);

    //-------------------------------------------------- GUIDE PURCHASE ------------------------------------------------------

    @POST("/api/transactions/purchase")
    Response<PurchaseTransaction> purchaseGuide(@Body PurchaseGuideRequest request);


    //------------------------------------------------- CREDIT PURCHASE ---------------------------------------------------------

    @GET("/api/products/play-iap")
    Response<HashMap<String, String>> getProducts();

    /**
     * Deposits come back as PaymentTransaction, the type also returned inside
     * PurchaseCreditsResponse.
     */
    @GET("/api/transactions/deposits")
    Response<List<PaymentTransaction>> getTransactionsDeposits(@Query("page") int page, @Query("per_page") int perPage);

    /**
     * Posts the Play purchase details and gets back the new transactions together with the updated
     * user account.
     */
    @POST("/api/transactions/play-iap")
    Response<PurchaseCreditsResponse> addCredits(@Body PurchaseCreditsRequest request);


    //------------------------------------------------------ NOTIFICATIONS -------------------------------------------------------------

    @GET("/api/notifications")
    Response<List<Object>> getNotifications();

    /**
     * Items are untyped, so Gson turns each JSON object into a map rather than a model class.
     */
    @GET("/api/notifications")
    Response<List<Object>> getNotifications(@Query("page") int page, @Query("per_page") int perPage);

    //----------------------------------------------------- COVERS ---------------------------------------------------------------------

    @POST("/api/covers/{type}/{thumbnail_uuid}")
    Response<String> createCover(@Path("type") String type, @Path("thumbnail_uuid") String thumbnailUuid);

    /**
     * Addressed by cover type and UUID, matching createCover.
     */
    @DELETE("/api/covers/{type}/{thumbnail_uuid}")
    Response<String> deleteCover(@Path("type") String type, @Path("thumbnail_uuid") String thumbnailUuid);

    /**
     * Cover metadata parsed into Meta.
     */
    @GET("/api/covers/{type}/{cover_uuid}/meta")
    Response<Meta> getCoverMeta(@Path("type") String type, @Path("cover_uuid") String coverUuid);

    //------------------------------------------------- OBJECTS (GUIDE CONTENT) ---------------------------------------------------------

    @GET("/api/objects/content/{media_uuid}/meta")
    Response<String> getContentMeta(@Path("media_uuid") String mediaUuid);

    /**
     * Multipart upload: the file goes in a part named file, and TypedFile supplies its MIME type
     * and length.
     */
    @POST("/api/objects/content/guide/{gid}")
    @Multipart
    Response<String> createContent(@Path("gid") int gid, @Part("file") TypedFile file);

    /**
     * PUT multipart to an existing media UUID, replacing its file.
     */
    @PUT("/api/objects/content/{media_uuid}")
    @Multipart
    Response<String> uploadContent(@Path("media_uuid") String mediaUuid, @Part("file") TypedFile file);

    /**
     * Unlike the uploads, this sends Meta as a JSON body rather than a multipart file.
     */
    @PUT("/api/objects/content/{media_uuid}/meta")
    Response<String> updateContent(@Body Meta content, @Path("media_uuid") String mediaUuid);

    /**
     * Data is typed String.
     */
    @DELETE("/api/objects/content/{media_uuid}")
    Response<String> deleteContent(@Path("media_uuid") String mediaUuid);

    //------------------------------------------------- OBJECTS (AVATAR) ---------------------------------------------------------

    @POST("/api/objects/avatar")
    @Multipart
    Response<String> createAvatar(@Part("file") TypedOutput file);

    /**
     * The avatar is created with no user id in the path but deleted by an explicit user id.
     */
    @DELETE("/api/objects/avatar/{user_id}")
    Response<String> deleteAvatar(@Path("user_id") int userId);

}
