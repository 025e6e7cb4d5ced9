// Stand-in for the warehouse server: the proxy side. WebSocket paths the app listens on (the server
// checks the ws token and base, then keeps the socket in ProxySockets), and the HTTP paths where
// receipt and inventory screens report live progress: what they send is kept in the state and the
// screens of that warehouse are told over their socket ("receipt_update" / "inventory_update").
package com.renvotro.tsd.stub;

import com.google.gson.JsonObject;

import okhttp3.mockwebserver.MockResponse;

final class ProxyRoutes {

    static final String[] SOCKET_PATHS = {"/receipt", "/placement", "/picking", "/inventory", "/orders", "/feedback"};

    private ProxyRoutes() {}

    static void register(WarehouseServer s) {
        for (String path : SOCKET_PATHS) {
            s.websocket(path, ex -> {
                if (ex.server.sockets().refused(path)) throw Reply.refuse(503, "proxy_unavailable");
                return new MockResponse().withWebSocketUpgrade(ex.server.sockets().listener(path, ex.queryMap()));
            });
        }
        s.proxy("POST", "/receipt_progress", ProxyRoutes::receiptProgress);
        s.proxy("POST", "/receipt_complete", ProxyRoutes::receiptComplete);
        s.proxy("POST", "/inventory_progress", ProxyRoutes::inventoryProgress);
        s.proxy("POST", "/inventory_complete", ProxyRoutes::inventoryComplete);
    }

    /** ReceiptProgressApi.reportProgress: {warehouse, order_guid, items_total, lines}. */
    private static MockResponse receiptProgress(Exchange ex) {
        JsonObject body = ex.json();
        String order = required(body, "order_guid");
        ex.state.receiptProgress.put(order.toLowerCase(), body);
        notifyReceipt(ex, body, order);
        return Reply.ok();
    }

    /** ReceiptProgressApi.reportComplete: {warehouse, order_guid}. */
    private static MockResponse receiptComplete(Exchange ex) {
        JsonObject body = ex.json();
        String order = required(body, "order_guid");
        ex.state.receiptCompleted.add(body);
        ex.state.receiptProgress.remove(order.toLowerCase());
        notifyReceipt(ex, body, order);
        return Reply.ok();
    }

    private static void notifyReceipt(Exchange ex, JsonObject body, String order) {
        String warehouse = Exchange.str(body, "warehouse");
        JsonObject frame = ProxySockets.frame("receipt_update");
        frame.addProperty("warehouse", warehouse);
        frame.addProperty("order_guid", order);
        ex.server.sockets().broadcast("/receipt", warehouse, frame);
    }

    /** InventoryActivity (ProgressPostRunnable 0): {warehouse, document_guid ("new" when unbound), lines}. */
    private static MockResponse inventoryProgress(Exchange ex) {
        JsonObject body = ex.json();
        String warehouse = required(body, "warehouse");
        String document = required(body, "document_guid");
        ex.state.inventoryProgress.put((warehouse + "|" + document).toLowerCase(), body);
        notifyInventory(ex, warehouse, document);
        return Reply.ok();
    }

    /** InventoryActivity (ProgressPostRunnable 1): {warehouse, document_guid}. */
    private static MockResponse inventoryComplete(Exchange ex) {
        JsonObject body = ex.json();
        String warehouse = required(body, "warehouse");
        String document = required(body, "document_guid");
        ex.state.inventoryCompleted.add(body);
        ex.state.inventoryProgress.remove((warehouse + "|" + document).toLowerCase());
        notifyInventory(ex, warehouse, document);
        return Reply.ok();
    }

    private static void notifyInventory(Exchange ex, String warehouse, String document) {
        JsonObject frame = ProxySockets.frame("inventory_update");
        frame.addProperty("warehouse", warehouse);
        frame.addProperty("document_guid", document);
        ex.server.sockets().broadcast("/inventory", warehouse, frame);
    }

    private static String required(JsonObject body, String name) {
        String v = Exchange.str(body, name).trim();
        if (v.isEmpty()) throw Reply.refuse(400, name + "_required");
        return v;
    }
}
