/*
 * Builds and caches one Retrofit client for HatTrickApi. It sets up a Jackson mapper with custom
 * serializers and deserializers for the request and response types, and an interceptor that adds
 * auth, version and language headers. The endpoint is fixed on the first build: once a value is
 * stored in permanent preferences, it takes precedence over any endpoint passed in later.
 * refreshAPI rebuilds the client against the same endpoint, which also reads the current language
 * again. resetApi clears the endpoint so that the next getApi uses its argument.
 */
package ca.zalvorio.hattrick.api;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.api.content.ArticleCall;
import ca.zalvorio.hattrick.api.content.ArticleDeserializer;
import ca.zalvorio.hattrick.api.content.SeriesCall;
import ca.zalvorio.hattrick.api.content.SeriesDeserializer;
import ca.zalvorio.hattrick.api.myseries.MySeriesCollectionCall;
import ca.zalvorio.hattrick.api.myseries.MySeriesCollectionDeserializer;
import ca.zalvorio.hattrick.api.myseries.MySeriesRequest;
import ca.zalvorio.hattrick.api.myseries.MySeriesSerializer;
import ca.zalvorio.hattrick.api.registration.RegistrationInfoCall;
import ca.zalvorio.hattrick.api.registration.RegistrationInfoDeserializer;
import ca.zalvorio.hattrick.api.share.ContentSharesCall;
import ca.zalvorio.hattrick.api.share.ShareDeserializer;
import ca.zalvorio.hattrick.api.share.ShareRequest;
import ca.zalvorio.hattrick.api.share.ShareSerializer;
import ca.zalvorio.hattrick.api.share.SharesDeserializer;
import ca.zalvorio.hattrick.api.subscription.SubscriptionCall;
import ca.zalvorio.hattrick.api.subscription.SubscriptionDeserializer;
import ca.zalvorio.hattrick.api.subscription.SubscriptionRequest;
import ca.zalvorio.hattrick.api.subscription.SubscriptionSerializer;
import ca.zalvorio.hattrick.api.team.TeamCall;
import ca.zalvorio.hattrick.api.team.TeamDeserializer;
import ca.zalvorio.hattrick.api.team.TeamMembershipDeserializer;
import ca.zalvorio.hattrick.api.team.TeamMembershipRequest;
import ca.zalvorio.hattrick.api.team.TeamMembershipSerializer;
import ca.zalvorio.hattrick.api.team.TeamMembershipUpdateCall;
import ca.zalvorio.hattrick.api.team.TeamRequest;
import ca.zalvorio.hattrick.api.team.TeamSerializer;
import ca.zalvorio.hattrick.api.user.UserCall;
import ca.zalvorio.hattrick.api.user.UserDeserializer;
import ca.zalvorio.hattrick.api.user.UserRequest;
import ca.zalvorio.hattrick.api.user.UserSerializer;
import ca.zalvorio.hattrick.library.AuthTokenStore;
import ca.zalvorio.hattrick.util.JacksonHelper;
import ca.zalvorio.hattrick.util.Language;
import ca.zalvorio.hattrick.util.Util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.converter.JacksonConverter;

public class HatTrickApiFactory {

    /**
     * Null until the first getApi call, and again after refreshAPI or resetApi; while it is
     * non-null, getApi ignores its argument.
     */
    private static HatTrickApi sHatTrickApi;
    /**
     * In-memory copy of the stored endpoint, loaded lazily by getEndpoint.
     */
    private static String sEndpoint;

    public static final String PREFS_ENDPOINT_KEY = "PREFS_ENDPOINT_KEY";

    private HatTrickApiFactory() {
    }

    /**
     * The base_location_url resource is used only when no endpoint has been stored yet.
     */
    public static HatTrickApi getApi() {
        return getApi(App.sAppContext.getResources().getString(R.string.base_location_url));
    }

    public static HatTrickApi getApi(String endpoint) {
        if (sHatTrickApi == null) {
            // getEndpoint loads any stored value first, so an endpoint saved in an earlier run
            // wins over the argument. Only a first endpoint is saved, and apply writes it
            // asynchronously.
            if (getEndpoint() == null) {
                sEndpoint = endpoint;
                Util.getPermanentPrefs().edit().putString(PREFS_ENDPOINT_KEY, sEndpoint).apply();
            }

            // registerModule changes whatever mapper getObjectMapper returns, so that mapper also
            // gains these handlers, and each rebuild registers the module on it again.
            ObjectMapper objectMapper = JacksonHelper.getObjectMapper();

            // Each listed type gets its own handler; any type not listed uses Jackson's default
            // bean mapping.
            SimpleModule module = new SimpleModule("HattrickModule")
                .addDeserializer(RegistrationInfoCall.RegistrationInfo.class, new RegistrationInfoDeserializer())
                .addSerializer(UserRequest.class, new UserSerializer())
                .addSerializer(ShareRequest.class, new ShareSerializer())
                .addSerializer(TeamRequest.class, new TeamSerializer())
                .addSerializer(TeamMembershipRequest.class, new TeamMembershipSerializer())
                .addSerializer(MySeriesRequest.class, new MySeriesSerializer())
                .addDeserializer(SectionCall.SectionResponse.class, new SectionDeserializer())
                .addDeserializer(ArticleCall.ArticleResponse.class, new ArticleDeserializer())
                .addDeserializer(SeriesCall.SeriesResponse.class, new SeriesDeserializer())
                .addDeserializer(SearchCall.SearchResponse.class, new SearchDeserializer())
                .addDeserializer(MySeriesCollectionCall.MySeriesCollectionResponse.class, new MySeriesCollectionDeserializer())
                .addDeserializer(UserCall.UserResponse.class, new UserDeserializer())
                .addDeserializer(SubscriptionCall.SubscriptionResponse.class, new SubscriptionDeserializer())
                .addDeserializer(ContentSharesCall.ShareResponse.class, new ShareDeserializer())
                .addDeserializer(SharesDeserializer.SharesResponse.class, new SharesDeserializer())
                .addDeserializer(TeamCall.TeamResponse.class, new TeamDeserializer())
                .addDeserializer(TeamMembershipUpdateCall.MembershipResponse.class, new TeamMembershipDeserializer())
                .addSerializer(EmptyRequest.class, new EmptyRequestSerializer())
                .addSerializer(SubscriptionRequest.class, new SubscriptionSerializer());

            objectMapper.registerModule(module);

            final JacksonConverter converter = new JacksonConverter(objectMapper);

            // Captured once per build. For example, a current locale of fr_CA gives "fr", because
            // Locale.getLanguage returns only the language part.
            final String a2Language = Language.getCurrentLanguage().getLocale().getLanguage().
                replace("_", "-");

            RequestInterceptor requestInterceptor = new RequestInterceptor() {
                @Override
                public void intercept(RequestFacade request) {
                    // The token is read on every request, so signing in or out takes effect
                    // without a rebuild. When no token is stored, the Authorization header is left
                    // out.
                    String authToken = AuthTokenStore.retrieveAuthToken();
                    if (authToken != null) {
                        request.addHeader("Authorization", "Bearer " + authToken);
                    }

                    // The versioned media type sent with every request made through this client.
                    request.addHeader("Accept", "application/vnd.hattrick.v1");
                    request.addHeader("Accept-Language", a2Language);
                }
            };

            // sEndpoint is the stored value or the one just saved, but it is still null if no
            // endpoint was stored and the argument was null.
            RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(sEndpoint)
                    .setRequestInterceptor(requestInterceptor)
                    .setConverter(converter).build();

            sHatTrickApi = restAdapter.create(HatTrickApi.class);
        }

        return sHatTrickApi;
    }

    /**
     * Drops the cached client and builds a new one at once with the stored endpoint, reading the
     * language and registering the module again.
     */
    public static void refreshAPI() {
        sHatTrickApi = null;
        getApi();
    }

    /**
     * Uses commit rather than apply, so the stored endpoint is removed before this returns. No
     * client is built here; the next getApi builds one against its argument.
     */
    public static void resetApi() {
        sEndpoint = null;
        sHatTrickApi = null;
        Util.getPermanentPrefs().edit().remove(PREFS_ENDPOINT_KEY).commit();
    }

    /**
     * Returns null when nothing has been stored; the value read from preferences is kept in
     * sEndpoint for later calls.
     */
    public static String getEndpoint() {
        if (sEndpoint == null) {
            sEndpoint = Util.getPermanentPrefs().getString(PREFS_ENDPOINT_KEY, null);
        }
        return sEndpoint;
    }
}
