// Stand-in for the warehouse server: the proxy's open WebSockets, per path (/receipt, /placement,
// /picking, /inventory, /orders, /feedback), each with the query it connected with (warehouse,
// storage_areas, address_type, device_id, …). Routes call broadcast() to push a frame such as
// {"type":"receipt_update",...} to a path's sockets.
package com.renvotro.tsd.stub;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public final class ProxySockets {

    /** One connected socket and the query parameters it connected with. */
    public static final class Client {
        public final String path;
        public final Map<String, String> params;
        final WebSocket socket;

        Client(String path, Map<String, String> params, WebSocket socket) {
            this.path = path;
            this.params = Collections.unmodifiableMap(params);
            this.socket = socket;
        }

        public String param(String name) {
            String v = params.get(name);
            return v == null ? "" : v;
        }
    }

    private final Map<String, List<Client>> byPath = new ConcurrentHashMap<>();
    private final Set<String> refused = ConcurrentHashMap.newKeySet();

    /** While on, the proxy refuses new sockets on the path (503), as when the server behind it is down. */
    public void refuse(String path, boolean on) {
        if (on) refused.add(path);
        else refused.remove(path);
    }

    boolean refused(String path) {
        return refused.contains(path);
    }

    /** The listener for a socket being opened on [path] with [params]; it joins the path when open. */
    public WebSocketListener listener(String path, Map<String, String> params) {
        return new WebSocketListener() {
            private Client client;

            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                client = new Client(path, params, webSocket);
                clients(path).add(client);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(1000, null);
                drop();
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                drop();
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                drop();
            }

            private void drop() {
                if (client != null) clients(path).remove(client);
            }
        };
    }

    private List<Client> clients(String path) {
        return byPath.computeIfAbsent(path, p -> new CopyOnWriteArrayList<>());
    }

    /** The sockets open on a path now. */
    public List<Client> open(String path) {
        return new ArrayList<>(clients(path));
    }

    /**
     * Sends [frame] to the sockets on [path] that watch [warehouse]: those that connected with that
     * warehouse= (ignoring case) or with none. A null or empty warehouse reaches every socket.
     * Returns how many sockets it was sent to.
     */
    public int broadcast(String path, String warehouse, JsonObject frame) {
        String text = Reply.GSON.toJson(frame);
        int sent = 0;
        for (Client c : clients(path)) {
            String watched = c.param("warehouse");
            boolean match = warehouse == null || warehouse.isEmpty() || watched.isEmpty()
                    || watched.equalsIgnoreCase(warehouse);
            if (match && c.socket.send(text)) sent++;
        }
        return sent;
    }

    /** A frame {"type": type} to add fields to before broadcasting. */
    public static JsonObject frame(String type) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        return o;
    }

    void closeAll() {
        for (List<Client> list : byPath.values()) {
            for (Client c : list) c.socket.close(1001, "server stopping");
            list.clear();
        }
    }
}
