// Stand-in for the warehouse server: one request as a route sees it, with the checks every route
// needs: query and body reading, and who is calling (device token, user token, proxy ws token).
package com.renvotro.tsd.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.RecordedRequest;

public final class Exchange {

    public final RecordedRequest request;
    public final ServerState state;
    public final WarehouseServer server;
    private final String body;

    Exchange(RecordedRequest request, ServerState state, WarehouseServer server) {
        this.request = request;
        this.state = state;
        this.server = server;
        this.body = request.getBody().readUtf8();
    }

    public String method() {
        return request.getMethod();
    }

    /** The path without the query, e.g. "/users". */
    public String path() {
        HttpUrl url = request.getRequestUrl();
        return url == null ? "" : url.encodedPath();
    }

    /** The last path segment, decoded: the {guid} of a route registered as "/inventory_documents/*". */
    public String lastSegment() {
        HttpUrl url = request.getRequestUrl();
        if (url == null || url.pathSegments().isEmpty()) return "";
        return url.pathSegments().get(url.pathSegments().size() - 1);
    }

    /** A query parameter, or null when absent. */
    public String query(String name) {
        HttpUrl url = request.getRequestUrl();
        return url == null ? null : url.queryParameter(name);
    }

    /** A query parameter that must be there and not blank: 400 "&lt;name&gt;_required" otherwise. */
    public String requireQuery(String name) {
        String v = query(name);
        if (v == null || v.trim().isEmpty()) throw Reply.refuse(400, name + "_required");
        return v.trim();
    }

    /** All query parameters (first value of each). */
    public Map<String, String> queryMap() {
        Map<String, String> out = new LinkedHashMap<>();
        HttpUrl url = request.getRequestUrl();
        if (url == null) return out;
        for (String name : url.queryParameterNames()) out.put(name, url.queryParameter(name));
        return out;
    }

    public String header(String name) {
        return request.getHeader(name);
    }

    public String bodyText() {
        return body;
    }

    /** The body as a JSON object: 400 "invalid_json" otherwise. */
    public JsonObject json() {
        try {
            JsonElement e = JsonParser.parseString(body);
            if (e != null && e.isJsonObject()) return e.getAsJsonObject();
        } catch (RuntimeException ignored) {
            // falls through to the refusal
        }
        throw Reply.refuse(400, "invalid_json");
    }

    /** A string member of a JSON object, "" when absent or null. */
    public static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /** The token the app sends: header X-Auth-Token, else query ?token= (ApiClient sends both). */
    public String token() {
        String t = header("X-Auth-Token");
        if (t == null || t.isEmpty()) t = query("token");
        return t == null ? "" : t.trim();
    }

    /** The calling device, by its device token: 401 otherwise. */
    public String requireDevice() {
        String device = state.deviceForToken(token());
        if (device == null) throw Reply.refuse(401, "invalid_device_token");
        return device;
    }

    /** The logged-in user, by the user token: 401 otherwise. */
    public ServerState.UserSession requireUser() {
        ServerState.UserSession s = state.userForToken(token());
        if (s == null) throw Reply.refuse(401, "invalid_token");
        return s;
    }
}
