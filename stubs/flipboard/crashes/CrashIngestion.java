/*
 * Stand-in for the crash reporting service (App Center's ingestion server is not part of this build,
 * and its SDK sends over HTTPS only). App Center's SDK hands it each batch of logs it would send
 * (crash reports and their attachments); it keeps their bodies and answers that they were received.
 */
package flipboard.crashes;

import com.microsoft.appcenter.http.HttpClient;
import com.microsoft.appcenter.http.HttpResponse;
import com.microsoft.appcenter.http.ServiceCall;
import com.microsoft.appcenter.http.ServiceCallback;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Unlike App Center's own client, which posts each request and reports the server's reply, this
 * stub sends nothing, keeps each body and always answers 200.
 */
public final class CrashIngestion implements HttpClient {
    /** The request bodies received, in order: JSON with a "logs" array. */
    public static final List<String> sent = Collections.synchronizedList(new ArrayList<>());

    @Override
    public ServiceCall callAsync(String url, String method, Map<String, String> headers, CallTemplate callTemplate, ServiceCallback serviceCallback) {
        try {
            if (callTemplate != null) {
                callTemplate.onBeforeCalling(new URL(url), headers);
                sent.add(callTemplate.buildRequestBody());
            }
            serviceCallback.onCallSucceeded(new HttpResponse(200, ""));
        } catch (MalformedURLException | org.json.JSONException e) {
            serviceCallback.onCallFailed(e);
        }
        return () -> { };
    }

    @Override
    public void reopen() {
    }

    @Override
    public void close() {
    }
}
