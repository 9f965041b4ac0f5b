/*
 * Builds and runs the SDK's HTTP calls on one shared OkHttp client. makeRequest is the general
 * form: it picks the base URL, attaches a JSON body, auth and extra headers, then returns the open
 * Response for the caller to close. The collector helpers wrap it, turn non-success statuses and
 * unparseable bodies into IOException, and return the parsed JSON object. launchBuild
 * authenticates with the user's Basic credentials, while the orchestration calls use the build's
 * JWT from Config.
 */
package com.browserstack.testOps;

import browserstack.shaded.okhttp3.Credentials;
import browserstack.shaded.okhttp3.MediaType;
import browserstack.shaded.okhttp3.OkHttpClient;
import browserstack.shaded.okhttp3.Request;
import browserstack.shaded.okhttp3.RequestBody;
import browserstack.shaded.okhttp3.Response;
import browserstack.shaded.org.json.simple.JSONAware;
import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.json.simple.parser.JSONParser;
import browserstack.shaded.org.json.simple.parser.ParseException;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;

import java.io.IOException;
import java.util.HashMap;

public class RequestUtils {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final String EDS_BASE = "https://eds.browserstack.com";
    // the SDK's one HTTP client (its connection pool and threads are shared by every call)
    public static final OkHttpClient client = new OkHttpClient();

    // credentials ("user:key") gives Basic auth, jwt a Bearer token; either may be null (or "null").
    public static Response makeRequest(OkHttpClient client, String method, String credentials, String baseUrl, String path,
                                       JSONAware body, String jwt, HashMap<String, String> headers) throws IOException {
        // Only the fixed EDS host is swapped for Constants.EDS_URL; any other base URL is used as
        // given.
        String base = EDS_BASE.equals(baseUrl) ? Constants.EDS_URL : baseUrl;
        // A GET never carries a body, even when one is passed.
        RequestBody requestBody = body == null || method.equals("GET") ? null : RequestBody.create(body.toJSONString(), JSON);
        // One slash joins base and path, so paths are given without a leading one, e.g.
        // COLLECTOR_URL + "/api/v1/batch".
        Request.Builder request = new Request.Builder().url(base + "/" + path).method(method, requestBody);
        if (credentials != null) {
            // With a split limit of 2, an access key containing ':' stays whole. Credentials
            // without a colon get an empty password.
            String[] userKey = credentials.split(":", 2);
            request.header("Authorization", Credentials.basic(userKey[0], userKey.length > 1 ? userKey[1] : ""));
        }
        // header() replaces earlier values, so when both credentials and a jwt are given the
        // Bearer token wins. The string "null" counts as no token.
        if (jwt != null && !jwt.equals("null")) {
            request.header("Authorization", "Bearer " + jwt);
        }
        if (headers != null) {
            // Extra headers are applied last, so they can override Authorization as well.
            headers.forEach(request::header);
        }
        // The call runs synchronously on the calling thread. The caller owns the Response and must
        // close it.
        return client.newCall(request.build()).execute();
    }

    // "userName:accessKey" of browserstack.yml, for Basic auth.
    public static String getCredentials() {
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        // The access key is read from the capabilities map, not from a separate setting.
        return config.getUserName() + ":" + config.getCapabilities().get("accessKey");
    }

    // Starts the TestHub build of the legacy path; the answer carries build_hashed_id and jwt.
    public static JSONObject launchBuild(JSONObject payload) throws IOException {
        return collectorRequest("POST", "api/v2/builds", payload, getCredentials(), null);
    }

    public static JSONObject testOrchestrationSplitTests(JSONObject request) throws IOException {
        return collectorRequest("POST", "testorchestration/api/v1/split-tests", request, null, Config.getInstance().getAuthToken());
    }

    // url: a result/timeout URL with the collector prefix already split off.
    public static JSONObject getTestOrchestrationOrderedTests(String url, JSONObject body) throws IOException {
        // The body is forwarded but dropped by makeRequest, because this is a GET.
        return collectorRequest("GET", url, body, null, Config.getInstance().getAuthToken());
    }

    private static JSONObject collectorRequest(String method, String path, JSONObject body, String credentials, String jwt) throws IOException {
        try (Response response = makeRequest(client, method, credentials, Constants.COLLECTOR_URL, path, body, jwt, null)) {
            // The body is read before the status check, so a failure message includes the server's
            // text.
            String text = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) {
                throw new IOException(method + " " + path + " failed with status " + response.code() + ": " + text);
            }
            return (JSONObject) new JSONParser().parse(text);
        } catch (ParseException e) {
            throw new IOException("Invalid JSON answer to " + method + " " + path, e);
        }
    }
}
