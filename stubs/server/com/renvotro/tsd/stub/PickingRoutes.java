// Stand-in for the warehouse server: picking. picking_order (an order's lines with their series and
// who picked what), POST picking (a picker's progress on lines, or the final submit that completes the
// order and hands its client order over to shipping), picking_places (GET: the shipping places of an
// order; POST: make them) and dellin_preorder (the carrier pre-order of a client order). Each change
// is pushed to the /picking sockets as a "picking_update" list frame.
package com.renvotro.tsd.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;

final class PickingRoutes {

    static final String IN_WORK = "В работе";
    static final String DONE = "Выполнено";

    /** Per picking line: what each user (by guid) has picked on it; made from the seed's done on first use. */
    private final Map<Seed.Line, Map<String, Double>> pickedBy = new IdentityHashMap<>();
    private int tracks;

    private PickingRoutes() {}

    static void register(WarehouseServer s) {
        PickingRoutes r = new PickingRoutes();
        s.api("GET", "/picking_order", r::pickingOrder);
        s.api("POST", "/picking", r::picking);
        s.api("GET", "/picking_places", r::places);
        s.api("POST", "/picking_places", r::createPlaces);
        s.api("POST", "/dellin_preorder", r::dlPreorder);
    }

    // ---- picking_order?guid= -> PickingOrderDto ----

    private MockResponse pickingOrder(Exchange ex) {
        ServerState.UserSession s = ex.requireUser();
        Seed.Document d = picking(ex.state, ex.requireQuery("guid"));
        takenByOther(d, s);
        return Reply.json(orderJson(ex.state, d, s.user.guid));
    }

    private static Seed.Document picking(ServerState st, String guid) {
        Seed.Document d = st.doc(OrderListRoutes.PICKING, guid);
        if (d == null) throw Reply.refuse(404, "order_not_found");
        return d;
    }

    private static void takenByOther(Seed.Document d, ServerState.UserSession s) {
        if (!d.done && !d.executor.isEmpty() && !ServerState.same(d.executor, s.user.guid)) {
            throw Reply.refuse(409, "task_assigned_to_other");
        }
    }

    private JsonObject orderJson(ServerState st, Seed.Document d, String me) {
        Seed.Warehouse w = st.warehouse(d.warehouse);
        Seed.Document client = st.anyDoc(d.clientOrder);
        JsonObject o = new JsonObject();
        o.addProperty("order_guid", d.guid);
        o.addProperty("order_number", d.number);
        o.addProperty("order_date", d.date);
        o.addProperty("warehouse_guid", d.warehouse);
        o.addProperty("warehouse_name", w == null ? "" : w.name);
        o.addProperty("address_mode", w == null ? "none" : w.addressMode);
        o.addProperty("status", d.status);
        o.addProperty("executor_guid", d.executor);
        o.addProperty("executor_name", st.userName(d.executor));
        o.addProperty("client_order_guid", client == null ? "" : client.guid);
        o.addProperty("client_order_number", client == null ? "" : client.number);
        o.addProperty("client_order_comment", client == null ? "" : client.comment);
        o.addProperty("client_order_type", client == null ? "" : client.orderType);
        JsonArray items = new JsonArray();
        for (Seed.Line l : d.lines) items.add(itemJson(st, d, l, me));
        o.add("items", items);
        return o;
    }

    private JsonObject itemJson(ServerState st, Seed.Document d, Seed.Line l, String me) {
        Seed.Series series = st.series(l.series);
        JsonObject i = PlacementRoutes.lineJson(st, l);
        i.addProperty("characteristic", "");
        // A line with its series set offers that one; otherwise every series of the nomenclature.
        JsonArray available = new JsonArray();
        for (Seed.Series s : st.seed.series) {
            if (ServerState.same(s.nomenclature, l.nomenclature) && (series == null || s == series)) {
                available.add(LookupRoutes.seriesJson(st, s));
            }
        }
        i.add("available_series", available);
        Map<String, Double> by = byUser(d, l);
        i.addProperty("quantity_picked_by_me", by.getOrDefault(me, 0.0));
        JsonArray who = new JsonArray();
        for (Map.Entry<String, Double> e : by.entrySet()) {
            if (e.getValue() <= 0 || e.getKey().isEmpty()) continue;
            JsonObject p = new JsonObject();
            p.addProperty("user_guid", e.getKey());
            p.addProperty("user_name", st.userName(e.getKey()));
            p.addProperty("quantity", e.getValue());
            who.add(p);
        }
        i.add("picked_by", who);
        return i;
    }

    private Map<String, Double> byUser(Seed.Document d, Seed.Line l) {
        return pickedBy.computeIfAbsent(l, k -> {
            Map<String, Double> m = new LinkedHashMap<>();
            if (l.done > 0) m.put(d.executor, l.done);
            return m;
        });
    }

    // ---- POST picking {order_guid, items: [OperationItem], finalize} -> OperationResponse ----

    /**
     * Each item sets the caller's picked quantity on its line (same nomenclature, characteristic, cell
     * and series, or the series it replaces). All items are checked before any is applied.
     */
    private MockResponse picking(Exchange ex) {
        ServerState.UserSession s = ex.requireUser();
        JsonObject body = ex.json();
        Seed.Document d = picking(ex.state, Exchange.str(body, "order_guid"));
        if (d.done) throw Reply.refuse(409, "picking_already_completed");
        takenByOther(d, s);
        String me = s.user.guid;
        Map<Seed.Line, JsonObject> changes = new LinkedHashMap<>();
        JsonElement items = body.get("items");
        for (JsonElement e : items != null && items.isJsonArray() ? items.getAsJsonArray() : new JsonArray()) {
            JsonObject item = e.getAsJsonObject();
            Seed.Line l = lineFor(d, item);
            String name = name(ex.state, l.nomenclature);
            Seed.Nomenclature n = ex.state.nomenclature(l.nomenclature);
            String series = Exchange.str(item, "series_guid");
            if (n != null && n.series && series.isEmpty()) throw Reply.refuse(400, "series_guid_required: " + name);
            Seed.Series sr = ex.state.series(series);
            if (!series.isEmpty() && (sr == null || !ServerState.same(sr.nomenclature, l.nomenclature))) {
                throw Reply.refuse(400, "series_not_available: " + series);
            }
            double qty = item.get("quantity").getAsDouble();
            double others = l.done - byUser(d, l).getOrDefault(me, 0.0);
            if (qty < 0 || others + qty > l.quantity + 0.0005) throw Reply.refuse(400, "quantity_exceeds_plan: " + name);
            changes.put(l, item);
        }
        for (Map.Entry<Seed.Line, JsonObject> c : changes.entrySet()) {
            Seed.Line l = c.getKey();
            Map<String, Double> by = byUser(d, l);
            by.put(me, c.getValue().get("quantity").getAsDouble());
            l.done = by.values().stream().mapToDouble(Double::doubleValue).sum();
            String series = Exchange.str(c.getValue(), "series_guid");
            if (!series.isEmpty()) l.series = series;
        }
        d.executor = me;
        d.status = IN_WORK;
        boolean finalize = body.has("finalize") && body.get("finalize").getAsBoolean();
        Seed.Document client = ex.state.anyDoc(d.clientOrder);
        if (finalize) {
            for (Seed.Line l : d.lines) {
                if (l.done + 0.001 < l.quantity) throw Reply.refuse(400, "picking_incomplete: " + name(ex.state, l.nomenclature));
            }
            d.done = true;
            d.status = DONE;
            if (client != null) client.state = "awaiting_shipment";
        }
        ex.server.sockets().broadcast("/picking", d.warehouse,
                OrderListRoutes.listFrame(ex.state, OrderListRoutes.PICKING, "picking_update", d.warehouse));
        JsonObject o = new JsonObject();
        o.addProperty("order_guid", d.guid);
        o.addProperty("order_number", client == null ? d.number : client.number);
        o.addProperty("status", d.status);
        if (finalize) {
            // Places are asked for a client's order: one place per client order, a count otherwise.
            o.addProperty("ask_places", client != null);
            o.addProperty("ask_places_reason", client != null && "client".equals(client.orderType) ? "client_order" : "");
        }
        return Reply.json(o);
    }

    private static Seed.Line lineFor(Seed.Document d, JsonObject item) {
        String nomenclature = Exchange.str(item, "nomenclature_guid");
        String cell = Exchange.str(item, "cell_guid");
        String series = Exchange.str(item, "series_guid");
        String replaced = Exchange.str(item, "replaced_series_guid");
        for (Seed.Line l : d.lines) {
            if (!ServerState.same(l.nomenclature, nomenclature)) continue;
            if (!l.characteristic.equalsIgnoreCase(Exchange.str(item, "characteristic_guid"))) continue;
            if (!cell.isEmpty() && !ServerState.same(l.cell, cell)) continue;
            if (l.series.isEmpty() || ServerState.same(l.series, series) || ServerState.same(l.series, replaced)) return l;
        }
        throw Reply.refuse(400, "nomenclature_mismatch: " + nomenclature);
    }

    private static String name(ServerState st, String nomenclature) {
        Seed.Nomenclature n = st.nomenclature(nomenclature);
        return n == null ? nomenclature : n.name;
    }

    // ---- picking_places?order= (client order or picking guid) -> PickingPlacesResponse ----

    private MockResponse places(Exchange ex) {
        ex.requireUser();
        return Reply.json(placesJson(ex.state, pickingOf(ex.state, ex.requireQuery("order"))));
    }

    private static Seed.Document pickingOf(ServerState st, String order) {
        for (Seed.Document d : st.docs(OrderListRoutes.PICKING)) {
            if (ServerState.same(d.guid, order) || ServerState.same(d.clientOrder, order)) return d;
        }
        throw Reply.refuse(404, "no_realization");
    }

    private JsonObject placesJson(ServerState st, Seed.Document d) {
        Seed.Document client = st.anyDoc(d.clientOrder);
        JsonObject o = new JsonObject();
        o.addProperty("picking_guid", d.guid);
        o.addProperty("picking_number", d.number);
        o.addProperty("picking_date", d.date);
        o.addProperty("order_guid", client == null ? "" : client.guid);
        o.addProperty("order_number", client == null ? "" : client.number);
        o.addProperty("order_date", client == null ? "" : client.date);
        o.addProperty("partner", client == null ? "" : client.partner);
        o.addProperty("order_type", client == null ? "" : client.orderType);
        o.addProperty("destination_warehouse_name", client == null ? "" : st.warehouseName(client.destinationWarehouse));
        o.addProperty("total_places", d.places);
        JsonArray places = new JsonArray();
        for (int i = 1; i <= d.places; i++) {
            JsonObject p = new JsonObject();
            p.addProperty("number", i);
            p.addProperty("code", "place:" + d.guid + ":" + i);
            places.add(p);
        }
        o.add("places", places);
        JsonObject dl = new JsonObject();
        String refusal = client == null ? "no_realization" : dlRefusal(client);
        dl.addProperty("available", refusal == null);
        dl.addProperty("reason", refusal == null ? "" : refusal);
        dl.addProperty("state", client == null || client.trackNumber.isEmpty() ? "" : "created");
        dl.addProperty("track_number", client == null ? "" : client.trackNumber);
        o.add("dl_preorder", dl);
        return o;
    }

    /** Why the client order can't be pre-ordered with the carrier, or null when it can. */
    private static String dlRefusal(Seed.Document client) {
        if (!"client".equals(client.orderType)) return "not_client_order";
        if (!"dl".equals(client.carrier)) return "carrier_not_dl";
        if (!client.trackNumber.isEmpty()) return "already_tracked";
        if (client.deliveryAddress.isEmpty()) return "dl_address_missing";
        return null;
    }

    // ---- POST picking_places {picking_guid, count} or ?picking_guid=&force_zone= -> PickingPlacesResponse ----

    /** With a count (1 to 999) the picking gets that many places; without one it keeps its places, or gets one. */
    private MockResponse createPlaces(Exchange ex) {
        ex.requireUser();
        String guid = ex.query("picking_guid");
        JsonObject body = guid == null ? ex.json() : null;
        Seed.Document d = picking(ex.state, body == null ? guid : Exchange.str(body, "picking_guid"));
        if (body != null) {
            int count = body.has("count") ? body.get("count").getAsInt() : 0;
            if (count < 1 || count > 999) throw Reply.refuse(400, "quantity_invalid: " + count);
            d.places = count;
        } else if (d.places == 0) {
            d.places = 1;
        }
        return Reply.json(placesJson(ex.state, d));
    }

    // ---- POST dellin_preorder {order_guid} or {realization_request_guid, place_quantity} -> DlPreorderResponse ----

    private MockResponse dlPreorder(Exchange ex) {
        ex.requireUser();
        JsonObject body = ex.json();
        String picking = Exchange.str(body, "realization_request_guid");
        Seed.Document client = picking.isEmpty()
                ? ex.state.anyDoc(Exchange.str(body, "order_guid"))
                : ex.state.anyDoc(picking(ex.state, picking).clientOrder);
        if (client == null) throw Reply.refuse(404, "no_realization");
        String refusal = dlRefusal(client);
        if (refusal != null) throw Reply.refuse(409, refusal);
        if (!picking.isEmpty() && (!body.has("place_quantity") || body.get("place_quantity").getAsInt() < 1)) {
            throw Reply.refuse(400, "quantity_invalid: " + Exchange.str(body, "place_quantity"));
        }
        client.trackNumber = String.format("DL-%08d", ++tracks);
        JsonObject o = new JsonObject();
        o.addProperty("order_guid", client.guid);
        o.addProperty("order_number", client.number);
        o.addProperty("track_number", client.trackNumber);
        o.addProperty("barcode", "");
        o.addProperty("state", "created");
        o.addProperty("comment_written", true);
        o.addProperty("task_issued", false);
        o.addProperty("task_guid", "");
        return Reply.json(o);
    }
}
