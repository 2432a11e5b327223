package ca.zalvorio.hattrick.api;

import ca.zalvorio.hattrick.api.authentication.ForgotPasswordRequest;
import ca.zalvorio.hattrick.api.authentication.SignInRequest;
import ca.zalvorio.hattrick.api.authentication.SignInUserCall;
import ca.zalvorio.hattrick.api.content.ArticleCall;
import ca.zalvorio.hattrick.api.content.SeriesCall;
import ca.zalvorio.hattrick.api.myseries.MySeriesCollectionCall;
import ca.zalvorio.hattrick.api.myseries.MySeriesRequest;
import ca.zalvorio.hattrick.api.registration.RegistrationInfoCall;
import ca.zalvorio.hattrick.api.share.ContentSharesCall;
import ca.zalvorio.hattrick.api.share.ShareRequest;
import ca.zalvorio.hattrick.api.share.SharesDeserializer;
import ca.zalvorio.hattrick.api.subscription.AccessCodeRequest;
import ca.zalvorio.hattrick.api.subscription.SubscriptionCall;
import ca.zalvorio.hattrick.api.subscription.SubscriptionRequest;
import ca.zalvorio.hattrick.api.team.TeamCall;
import ca.zalvorio.hattrick.api.team.TeamMembershipRequest;
import ca.zalvorio.hattrick.api.team.TeamMembershipUpdateCall;
import ca.zalvorio.hattrick.api.team.TeamRequest;
import ca.zalvorio.hattrick.api.user.DeleteAccountCall;
import ca.zalvorio.hattrick.api.user.UserCall;
import ca.zalvorio.hattrick.api.user.UserRequest;

import java.util.Map;

import retrofit.Callback;
import retrofit.ResponseCallback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.QueryMap;

/**
 * Retrofit 1 description of the server API. Paths are relative to the endpoint set in
 * HatTrickApiFactory.
 */
public interface HatTrickApi {

    // --- Registration
    /**
     * GET Registration Information
     * outputs {@link ca.zalvorio.hattrick.api.registration.RegistrationInfoCall.RegistrationInfo}
     */
    @GET("/registrations/new")
    void getRegistrationInfo(Callback<RegistrationInfoCall.RegistrationInfo> cb);

    // --- Authentication
    /**
     * POST login sign in
     * inputs {@link ca.zalvorio.hattrick.api.authentication.SignInRequest}
     * outputs {@link ca.zalvorio.hattrick.api.authentication.SignInUserCall.SignInUserResponse}
     */
    @POST("/authorize")
    void signInUser(@Body SignInRequest signInRequest, Callback<SignInUserCall.SignInUserResponse> cb);

    /**
     * POST user
     * inputs {@link ca.zalvorio.hattrick.api.user.UserRequest}
     * outputs {@link ca.zalvorio.hattrick.api.user.UserCall.UserResponse}
     */
    @POST("/registrations")
    void registerUser(@Body UserRequest userRequest, Callback<UserCall.UserResponse> cb);

    /**
     * POST forgot password
     * inputs {@link ca.zalvorio.hattrick.api.authentication.ForgotPasswordRequest}
     */
    @POST("/forgot")
    void forgotPassword(@Body ForgotPasswordRequest forgotPasswordRequest, ResponseCallback cb);

    /**
     * GET user
     */
    @GET("/me")
    void getUser(Callback<UserCall.UserResponse> cb);

    /**
     * POST delete account
     */
    @POST("/me/delete")
    void deleteAccount(@Body DeleteAccountCall.RequestBody requestBody, ResponseCallback cb);

    /**
     * PUT change password
     * inputs {@link ca.zalvorio.hattrick.api.user.UserRequest}
     */
    @PUT("/me/password")
    void changePassword(@Body UserRequest userRequest, ResponseCallback cb);

    /**
     * PUT update user
     * inputs {@link ca.zalvorio.hattrick.api.user.UserRequest}
     * outputs {@link ca.zalvorio.hattrick.api.user.UserCall.UserResponse}
     */
    @PUT("/me")
    void updateUser(@Body UserRequest userRequest, Callback<UserCall.UserResponse> cb);

    // --- Content/Search Methods
    /**
     * GET featured content
     * outputs {@link ca.zalvorio.hattrick.api.SectionCall.SectionResponse}
     */
    @GET("/sections/featured")
    void getFeatured(Callback<SectionCall.SectionResponse> cb);

    /**
     * GET player development content
     * outputs {@link ca.zalvorio.hattrick.api.SectionCall.SectionResponse}
     */
    @GET("/sections/player_development")
    void getPlayerDevelopment(Callback<SectionCall.SectionResponse> cb);

    /**
     * GET coach development content
     * outputs {@link ca.zalvorio.hattrick.api.SectionCall.SectionResponse}
     */
    @GET("/sections/coach_development")
    void getCoachDevelopment(Callback<SectionCall.SectionResponse> cb);

    /**
     * GET learning resources content
     * outputs {@link ca.zalvorio.hattrick.api.SectionCall.SectionResponse}
     */
    @GET("/sections/learning_resources")
    void getLearningResources(Callback<SectionCall.SectionResponse> cb);

    /**
     * GET a specific article
     * outputs {@link ca.zalvorio.hattrick.api.content.ArticleCall.ArticleResponse}
     */
    @GET("/articles/{id}")
    void getArticle(@Path("id") long articleId, Callback<ArticleCall.ArticleResponse> cb);

    /**
     * GET a specific article
     * outputs {@link ca.zalvorio.hattrick.api.content.ArticleCall.ArticleResponse}
     */
    @GET("/articles/{id}")
    ArticleCall.ArticleResponse getArticle(@Path("id") long articleId);

    /**
     * GET the share details for a specific article
     * outputs {@link ca.zalvorio.hattrick.api.share.ContentSharesCall.ShareResponse}
     */
    @GET("/articles/{id}/shares")
    void getArticleShares(@Path("id") long articleId, Callback<ContentSharesCall.ShareResponse> cb);

    /**
     * GET the details for a content article being shared to the current user
     * outputs {@link ca.zalvorio.hattrick.api.share.SharesDeserializer.SharesResponse}
     */
    @GET("/articles/{id}/shared")
    void getArticleShared(@Path("id") long articleId, Callback<SharesDeserializer.SharesResponse> cb);

    /**
     * GET a specific series
     * outputs {@link ca.zalvorio.hattrick.api.content.SeriesCall.SeriesResponse}
     */
    @GET("/series/{id}")
    void getSeries(@Path("id") long seriesId, Callback<SeriesCall.SeriesResponse> cb);

    /**
     * GET a specific series
     * outputs {@link ca.zalvorio.hattrick.api.content.SeriesCall.SeriesResponse}
     */
    @GET("/series/{id}")
    SeriesCall.SeriesResponse getSeries(@Path("id") long seriesId);

    /**
     * GET the share details for a specific series
     * outputs {@link ca.zalvorio.hattrick.api.share.ContentSharesCall.ShareResponse}
     */
    @GET("/series/{id}/shares")
    void getSeriesShares(@Path("id") long seriesId, Callback<ContentSharesCall.ShareResponse> cb);

    /**
     * GET the details for a content series being shared to the current user
     * outputs {@link ca.zalvorio.hattrick.api.share.SharesDeserializer.SharesResponse}
     */
    @GET("/series/{id}/shared")
    void getSeriesShared(@Path("id") long seriesId, Callback<SharesDeserializer.SharesResponse> cb);

    /**
     * GET a specific category
     * outputs {@link ca.zalvorio.hattrick.api.SearchCall.SearchResponse}
     */
    @GET("/categories/{id}")
    void getCategory(@Path("id") long id, @QueryMap Map<String, String> options, Callback<SearchCall.SearchResponse> cb);

    /**
     * GET a content search
     * outputs {@link ca.zalvorio.hattrick.api.SearchCall.SearchResponse}
     */
    @GET("/search")
    void search(@QueryMap Map<String, String> options, Callback<SearchCall.SearchResponse> cb);

    /**
     * PUT set favourite
     * inputs {@link ca.zalvorio.hattrick.api.EmptyRequest} (serialized to an empty object)
     * outputs {@link ca.zalvorio.hattrick.api.SetFavouriteCall.SetFavouriteResponse}
     */
    @PUT("/me/favorites/{id}")
    void setFavourite(@Path("id") long id, @Body EmptyRequest emptyRequest, Callback<SetFavouriteCall.SetFavouriteResponse> cb);

    /**
     * DELETE unset favourite
     * outputs {@link ca.zalvorio.hattrick.api.SetFavouriteCall.SetFavouriteResponse}
     */
    @DELETE("/me/favorites/{id}")
    void unsetFavourite(@Path("id") long id, Callback<SetFavouriteCall.SetFavouriteResponse> cb);

    /**
     * PUT increment reads
     * inputs {@link ca.zalvorio.hattrick.api.EmptyRequest} (serialized to an empty object)
     */
    @PUT("/me/reads/{id}")
    void incrementReads(@Path("id") long id, @Body EmptyRequest emptyRequest, ResponseCallback cb);

    // --- My Series methods
    /**
     * GET the collection of My Series
     * outputs {@link ca.zalvorio.hattrick.api.myseries.MySeriesCollectionCall.MySeriesCollectionResponse}
     */
    @GET("/me/training_plans")
    void getMySeriesCollection(@QueryMap Map<String, String> options,
                               Callback<MySeriesCollectionCall.MySeriesCollectionResponse> cb);

    /**
     * GET a specific My Series
     * outputs {@link ca.zalvorio.hattrick.api.content.SeriesCall.SeriesResponse}
     */
    @GET("/me/training_plans/{id}")
    void getMySeries(@Path("id") long seriesId, Callback<SeriesCall.SeriesResponse> cb);

    /**
     * DELETE a specific My Series
     */
    @DELETE("/me/training_plans/{id}")
    void deleteMySeries(@Path("id") long seriesId, Callback<Response> cb);

    /**
     * POST a new My Series
     * inputs {@link ca.zalvorio.hattrick.api.myseries.MySeriesRequest}
     */
    @POST("/me/training_plans")
    void createSeries(@Body MySeriesRequest mySeriesRequest, Callback<SeriesCall.SeriesResponse> cb);

    /**
     * PUT a My Series
     * inputs {@link ca.zalvorio.hattrick.api.myseries.MySeriesRequest}
     */
    @PUT("/me/training_plans/{id}")
    void updateSeries(@Path("id") long id, @Body MySeriesRequest mySeriesRequest, Callback<SeriesCall.SeriesResponse> cb);

    // --- Team Membership
    /**
     * PUT a Membership
     * inputs {@link ca.zalvorio.hattrick.api.team.TeamMembershipRequest}
     * outputs {@link ca.zalvorio.hattrick.api.team.TeamMembershipUpdateCall.MembershipResponse}
     */
    @PUT("/team_memberships/{id}")
    void updateMembership(@Body TeamMembershipRequest teamMembership,
                          @Path("id") long id,
                          Callback<TeamMembershipUpdateCall.MembershipResponse> cb);

    /**
     * DELETE a Membership
     */
    @DELETE("/team_memberships/{id}")
    void deleteMembership(@Path("id") long id, Callback<Response> cb);

    // --- Teams
    /**
     * POST a new Team
     * inputs {@link ca.zalvorio.hattrick.api.team.TeamRequest}
     * outputs {@link ca.zalvorio.hattrick.api.team.TeamCall.TeamResponse}
     */
    @POST("/teams")
    void createTeam(@Body TeamRequest request, Callback<TeamCall.TeamResponse> cb);

    /**
     * PUT a Team
     * inputs {@link ca.zalvorio.hattrick.api.team.TeamRequest}
     * outputs {@link ca.zalvorio.hattrick.api.team.TeamCall.TeamResponse}
     */
    @PUT("/teams/{id}")
    void updateTeam(@Body TeamRequest request, @Path("id") long id, Callback<TeamCall.TeamResponse> cb);

    /**
     * GET a Team
     * outputs {@link ca.zalvorio.hattrick.api.team.TeamCall.TeamResponse}
     */
    @GET("/teams/{id}")
    void getTeam(@Path("id") long id, Callback<TeamCall.TeamResponse> cb);

    /**
     * DELETE a Team
     */
    @DELETE("/teams/{id}")
    void deleteTeam(@Path("id") long id, Callback<Response> cb);

    // --- Shares
    /**
     * GET shares from me
     * outputs {@link ca.zalvorio.hattrick.api.share.SharesDeserializer.SharesResponse}
     */
    @GET("/shares")
    void getSharedByMe(@QueryMap Map<String, String> options,
                       Callback<SharesDeserializer.SharesResponse> cb);

    /**
     * POST a new share
     * inputs {@link ca.zalvorio.hattrick.api.share.ShareRequest}
     * outputs {@link ca.zalvorio.hattrick.api.share.ContentSharesCall.ShareResponse}
     */
    @POST("/shares")
    void createShare(@Body ShareRequest share, Callback<ContentSharesCall.ShareResponse> cb);

    /**
     * PUT a share
     * inputs {@link ca.zalvorio.hattrick.api.share.ShareRequest}
     * outputs {@link ca.zalvorio.hattrick.api.share.ContentSharesCall.ShareResponse}
     */
    @PUT("/shares/{id}")
    void updateShare(@Path("id") long id, @Body ShareRequest share, Callback<ContentSharesCall.ShareResponse> cb);

    /**
     * DELETE a share
     * outputs {@link ca.zalvorio.hattrick.api.share.ContentSharesCall.ShareResponse}
     */
    @DELETE("/shares/{id}")
    void deleteShare(@Path("id") long id, Callback<ContentSharesCall.ShareResponse> cb);

    /**
     * GET shares to me
     * outputs {@link ca.zalvorio.hattrick.api.share.SharesDeserializer.SharesResponse}
     */
    @GET("/shared")
    void getSharedWithMe(@QueryMap Map<String, String> options,
                         Callback<SharesDeserializer.SharesResponse> cb);

    /**
     * POST push reads
     * inputs {@link ca.zalvorio.hattrick.api.SendPushReadCall.RequestBody}
     */
    @POST("/push_reads")
    void sendPushRead(@Body SendPushReadCall.RequestBody requestBody, ResponseCallback cb);

    // --- Subscriptions
    /**
     * POST a subscription
     * inputs {@link ca.zalvorio.hattrick.api.subscription.SubscriptionRequest}
     * outputs {@link SubscriptionCall.SubscriptionResponse}
     */
    @POST("/subscriptions/google_play")
    void setSubscription(@Body SubscriptionRequest subscribeRequest, Callback<SubscriptionCall.SubscriptionResponse> cb);

    /**
     * POST an access code
     * inputs {@link ca.zalvorio.hattrick.api.subscription.AccessCodeRequest}
     * outputs {@link ca.zalvorio.hattrick.api.subscription.SubscriptionCall.SubscriptionResponse}
     */
    @POST("/access_codes/redeem")
    void setAccessCode(@Body AccessCodeRequest accessCodeRequest, Callback<SubscriptionCall.SubscriptionResponse> cb);

    /**
     * GET subscription
     * outputs {@link ca.zalvorio.hattrick.api.subscription.SubscriptionCall.SubscriptionResponse}
     */
    @GET("/subscriptions")
    void getSubscription(Callback<SubscriptionCall.SubscriptionResponse> cb);
}
