/*
 * Builds Retrofit service interfaces against the server address saved in preferences, and rebuilds
 * them whenever that address changes. getApi owns the shared retrofit, api, contributorApi and
 * baseUrl fields, so the other getters call it first to make sure those fields are built and
 * current. Every request passes through fillUid, which swaps a {uid} path segment for the user's
 * id, read from the manager when the request is sent. The getters that touch the fields are
 * synchronized on the client.
 */
package flipboard.service;

import android.content.SharedPreferences;

import java.io.IOException;

import flipboard.model.BoardsResponse;
import io.reactivex.rxjava3.core.Observable;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The app's client of its server. The server's address is the setting {@link #PREF_BASE_URL}; the
 * {uid} segment that most paths of {@link FlipboardApi} end in is filled with the current user's id.
 */
public class FlapClient {
    public static final String PREF_BASE_URL = "pref_key_server_base_url";
    public static final String DEFAULT_BASE_URL = "http://localhost:8080/";

    private final FlipboardManager manager;
    private String baseUrl;
    private FlipboardApi api;
    private Retrofit retrofit;
    private ContributorApi contributorApi;

    public FlapClient(FlipboardManager manager) {
        this.manager = manager;
    }

    public synchronized FlipboardApi getApi() {
        SharedPreferences prefs = SharedPreferencesProvider.sharedPreferences;
        String url = prefs.getString(PREF_BASE_URL, DEFAULT_BASE_URL);
        // Compared on every call. For example, after the setting moves to another server, the next
        // call builds a fresh client, while interfaces handed out earlier keep the old address.
        if (api == null || !url.equals(baseUrl)) {
            OkHttpClient client = new OkHttpClient.Builder().addInterceptor(this::fillUid).build();
            retrofit = new Retrofit.Builder()
                    .baseUrl(url)
                    .client(client)
                    .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            api = retrofit.create(FlipboardApi.class);
            contributorApi = retrofit.create(ContributorApi.class);
            baseUrl = url;
        }
        return api;
    }

    /** The contributor calls, on the same server as {@link #getApi()}. */
    public synchronized ContributorApi getContributorApi() {
        getApi();
        return contributorApi;
    }

    /** The notification subscription calls, on the same server as {@link #getApi()}. */
    public synchronized NotificationApi getNotificationApi() {
        getApi();
        // Creates a new proxy on each call, unlike the cached contributorApi.
        return retrofit.create(NotificationApi.class);
    }

    /** All of the user's boards. */
    public Observable<BoardsResponse> getBoards() {
        return getApi().getAllBoards();
    }

    /** {@link #getBoards()} under the name the show-less dialog uses. */
    public Observable<BoardsResponse> userBoards() {
        return getBoards();
    }

    private Response fillUid(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        HttpUrl url = request.url();
        // encodedPathSegments holds escaped text, so the braces appear percent-encoded. Only the
        // first such segment is replaced.
        int index = url.encodedPathSegments().indexOf("%7Buid%7D");
        if (index < 0) {
            return chain.proceed(request);
        }
        User user = manager.getUser();
        // Without a user or a uid it sends "0", the same default FlipboardManager uses for a
        // missing saved uid.
        String uid = user != null && user.uid != null ? user.uid : "0";
        return chain.proceed(request.newBuilder().url(url.newBuilder().setPathSegment(index, uid).build()).build());
    }
}
