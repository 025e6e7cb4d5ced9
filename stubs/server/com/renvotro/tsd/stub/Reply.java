// Stand-in for the warehouse server: how it answers. JSON bodies, and errors as {"error": "..."}
// (the shape ApiClient.parseError reads). A route throws Reply.Refused to stop with an error.
package com.renvotro.tsd.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import okhttp3.mockwebserver.MockResponse;

public final class Reply {

    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    private Reply() {}

    public static MockResponse json(JsonElement body) {
        return json(200, body);
    }

    public static MockResponse json(int code, JsonElement body) {
        return new MockResponse()
                .setResponseCode(code)
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(GSON.toJson(body));
    }

    public static MockResponse error(int code, String error) {
        JsonObject body = new JsonObject();
        body.addProperty("error", error);
        return json(code, body);
    }

    public static MockResponse ok() {
        JsonObject body = new JsonObject();
        body.addProperty("ok", true);
        return json(body);
    }

    /** Ends a route with an error answer. */
    public static Refused refuse(int code, String error) {
        return new Refused(error(code, error));
    }

    public static final class Refused extends RuntimeException {
        public final transient MockResponse response;

        Refused(MockResponse response) {
            super(null, null, false, false);
            this.response = response;
        }
    }
}
