// Stand-in for the warehouse server: the proxy's feedback desk (FeedbackApi). GET /feedback lists a
// terminal's items (by device_id), POST /feedback files a new one; reply() is the manager answering.
// Each change is pushed as {"type":"feedback_update","items":[...]} to that terminal's /feedback sockets.
package com.renvotro.tsd.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.UUID;

import okhttp3.mockwebserver.MockResponse;

public final class FeedbackRoutes {

    private FeedbackRoutes() {}

    static void register(WarehouseServer s) {
        s.proxy("GET", "/feedback", ex -> Reply.json(list(ex.state, ex.requireQuery("device_id"))));
        s.proxy("POST", "/feedback", FeedbackRoutes::create);
    }

    /** {"items": [...]} of one terminal, in filing order. */
    private static JsonObject list(ServerState state, String device) {
        JsonArray items = new JsonArray();
        for (JsonObject f : state.seed.feedback) {
            if (Exchange.str(f, "device_id").equalsIgnoreCase(device)) items.add(f);
        }
        JsonObject out = new JsonObject();
        out.add("items", items);
        return out;
    }

    /** {type, text, contact_phone, contact_email, device_id, user_name, warehouse_name, app_version} -> {"feedback": item}. */
    private static MockResponse create(Exchange ex) {
        JsonObject item = ex.json();
        for (String name : new String[] {"text", "device_id"}) {
            if (Exchange.str(item, name).trim().isEmpty()) throw Reply.refuse(400, name + "_required");
        }
        long now = System.currentTimeMillis();
        item.addProperty("id", UUID.randomUUID().toString());
        item.addProperty("status", "new");
        item.addProperty("comment", "");
        item.addProperty("created_at", now);
        item.addProperty("updated_at", now);
        ex.state.seed.feedback.add(item);
        push(ex.server, Exchange.str(item, "device_id"));
        JsonObject out = new JsonObject();
        out.add("feedback", item);
        return Reply.json(out);
    }

    /** The manager answers item [id]: new status and comment, pushed to the terminal that filed it. */
    public static void reply(WarehouseServer server, String id, String status, String comment) {
        synchronized (server.state()) {
            for (JsonObject f : server.state().seed.feedback) {
                if (!Exchange.str(f, "id").equals(id)) continue;
                f.addProperty("status", status);
                f.addProperty("comment", comment);
                f.addProperty("updated_at", System.currentTimeMillis());
                push(server, Exchange.str(f, "device_id"));
            }
        }
    }

    /** The proxy closes its feedback sockets (going away, as before a restart); terminals are to connect again. */
    public static void dropSockets(WarehouseServer server) {
        for (ProxySockets.Client c : server.sockets().open("/feedback")) c.socket.close(1001, "restart");
    }

    private static void push(WarehouseServer server, String device) {
        JsonObject frame = list(server.state(), device);
        frame.addProperty("type", "feedback_update");
        String text = Reply.GSON.toJson(frame);
        for (ProxySockets.Client c : server.sockets().open("/feedback")) {
            if (c.param("device_id").equalsIgnoreCase(device)) c.socket.send(text);
        }
    }
}
