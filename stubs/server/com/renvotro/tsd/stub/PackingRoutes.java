// Stand-in for the warehouse server: assembly and packing. assembly_order_items and POST assembly
// (the picked quantities of an assembly order, with a shipment), the packing list of an order (GET:
// its boxes; POST: a new box, or items put into an open box, within the ordered quantities),
// packing_list/close, and pack_aggregate (one pack of series of a single nomenclature).
package com.renvotro.tsd.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import okhttp3.mockwebserver.MockResponse;

final class PackingRoutes {

    private PackingRoutes() {}

    static void register(WarehouseServer s) {
        s.api("GET", "/assembly_order_items", PackingRoutes::assemblyOrderItems);
        s.api("POST", "/assembly", PackingRoutes::assembly);
        s.api("GET", "/packing_list", PackingRoutes::packingList);
        s.api("POST", "/packing_list", PackingRoutes::putIntoBox);
        s.api("POST", "/packing_list/close", PackingRoutes::closeBox);
        s.api("POST", "/pack_aggregate", PackingRoutes::packAggregate);
    }

    private static Seed.Document order(Exchange ex, String guid) {
        Seed.Document d = ex.state.doc(OrderListRoutes.ASSEMBLY, guid);
        if (d == null) throw Reply.refuse(404, "order_not_found");
        return d;
    }

    private static Seed.Line line(Seed.Document d, String nomenclature, String characteristic) {
        for (Seed.Line l : d.lines) {
            if (ServerState.same(l.nomenclature, nomenclature) && l.characteristic.equalsIgnoreCase(characteristic)) return l;
        }
        return null;
    }

    private static JsonArray items(JsonObject body) {
        JsonElement e = body.get("items");
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static double quantity(JsonObject item) {
        JsonElement e = item.get("quantity");
        return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
    }

    /** 3.0 as "3", 2.5 as "2.5". */
    private static String number(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
    }

    private static String name(ServerState st, String nomenclature) {
        Seed.Nomenclature n = st.nomenclature(nomenclature);
        return n == null ? nomenclature : n.name;
    }

    // ---- assembly ----

    /** order= -> [AssemblyItemDto]: the order's lines with what is picked so far. */
    private static MockResponse assemblyOrderItems(Exchange ex) {
        ex.requireUser();
        Seed.Document d = order(ex, ex.requireQuery("order"));
        return Reply.json(OrderListRoutes.assemblyOrderJson(ex.state, d).get("items"));
    }

    /**
     * AssemblyRequest {order_guid, items: [{nomenclature_guid, characteristic_guid, quantity}]}: each
     * quantity becomes its line's picked quantity; an item the order lacks is 400
     * "nomenclature_mismatch: name". -> OperationResponse with the shipment. Once every line is
     * picked the order awaits shipment. The order screens are told over /orders.
     */
    private static MockResponse assembly(Exchange ex) {
        ex.requireUser();
        JsonObject body = ex.json();
        Seed.Document d = order(ex, Exchange.str(body, "order_guid"));
        JsonArray items = items(body);
        if (items.size() == 0) throw Reply.refuse(400, "items_required");
        List<Seed.Line> lines = new ArrayList<>();
        for (JsonElement e : items) {
            JsonObject i = e.getAsJsonObject();
            String nomenclature = Exchange.str(i, "nomenclature_guid");
            Seed.Line l = line(d, nomenclature, Exchange.str(i, "characteristic_guid"));
            if (l == null) throw Reply.refuse(400, "nomenclature_mismatch: " + name(ex.state, nomenclature));
            if (quantity(i) < 0) throw Reply.refuse(400, "quantity_invalid: " + number(quantity(i)));
            lines.add(l);
        }
        for (int k = 0; k < lines.size(); k++) lines.get(k).done = quantity(items.get(k).getAsJsonObject());
        boolean complete = true;
        for (Seed.Line l : d.lines) complete &= l.done >= l.quantity - 0.001;
        d.state = complete ? "awaiting_shipment" : "in_progress";
        d.status = complete ? "К отгрузке" : "В работе";
        ex.state.shipments++;

        JsonObject frame = ProxySockets.frame("orders_update");
        frame.addProperty("warehouse", d.warehouse);
        ex.server.sockets().broadcast("/orders", d.warehouse, frame);

        JsonObject out = new JsonObject();
        out.addProperty("shipment_guid", UUID.randomUUID().toString());
        out.addProperty("shipment_number", String.format(Locale.ROOT, "РТУ-%06d", ex.state.shipments));
        out.addProperty("order_guid", d.guid);
        out.addProperty("order_number", d.number);
        out.addProperty("status", d.status);
        return Reply.json(out);
    }

    // ---- packing list ----

    /** order= -> PackingListDto: the order and its boxes. */
    private static MockResponse packingList(Exchange ex) {
        ex.requireUser();
        Seed.Document d = order(ex, ex.requireQuery("order"));
        Seed.Warehouse w = ex.state.warehouse(d.warehouse);
        JsonObject o = new JsonObject();
        o.addProperty("order_number", d.number);
        o.addProperty("order_date", d.date);
        o.addProperty("partner", d.partner);
        o.addProperty("manager", ex.state.userName(d.executor));
        o.addProperty("warehouse", w == null ? "" : w.name);
        o.addProperty("warehouse_addressed", w != null && !"none".equals(w.addressMode));
        JsonArray boxes = new JsonArray();
        for (ServerState.Box b : ex.state.boxes) if (ServerState.same(b.order, d.guid)) boxes.add(boxJson(ex.state, b));
        o.add("boxes", boxes);
        return Reply.json(o);
    }

    private static JsonObject boxJson(ServerState st, ServerState.Box b) {
        JsonObject o = new JsonObject();
        o.addProperty("box_guid", b.guid);
        o.addProperty("box_number", b.number);
        o.addProperty("box_code", b.code);
        o.addProperty("status", b.closed ? "closed" : "open");
        o.add("items", boxItems(st, b));
        return o;
    }

    private static JsonArray boxItems(ServerState st, ServerState.Box b) {
        JsonArray items = new JsonArray();
        for (Seed.Line l : b.items) {
            Seed.Nomenclature n = st.nomenclature(l.nomenclature);
            Seed.Series s = st.series(l.series);
            JsonObject i = new JsonObject();
            i.addProperty("nomenclature_guid", l.nomenclature);
            i.addProperty("nomenclature_name", n == null ? "" : n.name);
            i.addProperty("nomenclature_full_name", n == null ? "" : n.fullName);
            i.addProperty("article", n == null ? "" : n.article);
            i.addProperty("characteristic_guid", l.characteristic);
            i.addProperty("characteristic", "");
            i.addProperty("series_guid", l.series);
            i.addProperty("series_number", s == null ? "" : s.number);
            i.addProperty("quantity", l.quantity);
            i.addProperty("unit", n == null ? "" : n.packageName);
            i.addProperty("series", n != null && n.series);
            items.add(i);
        }
        return items;
    }

    /** What all the order's boxes hold of one line's nomenclature and characteristic. */
    private static double packed(ServerState st, Seed.Document d, Seed.Line line) {
        double sum = 0;
        for (ServerState.Box b : st.boxes) {
            if (!ServerState.same(b.order, d.guid)) continue;
            for (Seed.Line l : b.items) {
                if (ServerState.same(l.nomenclature, line.nomenclature) && l.characteristic.equalsIgnoreCase(line.characteristic)) sum += l.quantity;
            }
        }
        return sum;
    }

    /**
     * PackingListRequest {order_guid, box_guid, items}. No box_guid: a new box of the order. Items go
     * into the (open) box: each must be a line of the order ("nomenclature_mismatch: name"), with a
     * quantity above zero ("quantity_invalid") that keeps the order's boxes within the ordered
     * quantity ("quantity_exceeds_plan: what is left"). -> PackingListResponse.
     */
    private static MockResponse putIntoBox(Exchange ex) {
        ex.requireUser();
        JsonObject body = ex.json();
        Seed.Document d = order(ex, Exchange.str(body, "order_guid"));
        String boxGuid = Exchange.str(body, "box_guid").trim();
        ServerState.Box box;
        if (boxGuid.isEmpty()) {
            box = new ServerState.Box();
            box.guid = UUID.randomUUID().toString();
            for (ServerState.Box b : ex.state.boxes) if (ServerState.same(b.order, d.guid)) box.number++;
            box.number++;
            box.code = String.format(Locale.ROOT, "BX%06d", ex.state.boxes.size() + 1);
            box.order = d.guid;
            box.warehouse = d.warehouse;
            ex.state.boxes.add(box);
        } else {
            box = box(ex, boxGuid);
            if (box.closed) throw Reply.refuse(400, "box_closed");
        }
        JsonArray items = items(body);
        for (JsonElement e : items) {
            JsonObject i = e.getAsJsonObject();
            String nomenclature = Exchange.str(i, "nomenclature_guid");
            Seed.Line line = line(d, nomenclature, Exchange.str(i, "characteristic_guid"));
            if (line == null) throw Reply.refuse(400, "nomenclature_mismatch: " + name(ex.state, nomenclature));
            double q = quantity(i);
            if (q <= 0) throw Reply.refuse(400, "quantity_invalid: " + number(q));
            double left = line.quantity - packed(ex.state, d, line);
            if (q > left + 0.001) throw Reply.refuse(400, "quantity_exceeds_plan: " + number(Math.max(0, left)));
            Seed.Line put = new Seed.Line();
            put.nomenclature = line.nomenclature;
            put.characteristic = line.characteristic;
            put.series = Exchange.str(i, "series_guid");
            put.quantity = q;
            box.items.add(put);
        }
        JsonObject out = new JsonObject();
        out.addProperty("box_guid", box.guid);
        out.addProperty("box_number", box.number);
        out.addProperty("box_code", box.code);
        out.add("added", items);
        return Reply.json(out);
    }

    private static ServerState.Box box(Exchange ex, String guid) {
        for (ServerState.Box b : ex.state.boxes) if (ServerState.same(b.guid, guid)) return b;
        throw Reply.refuse(404, "box_not_found");
    }

    /** CloseBoxRequest {order_guid, box_guid} -> CloseBoxResponse; the box takes no more items. */
    private static MockResponse closeBox(Exchange ex) {
        ex.requireUser();
        ServerState.Box box = box(ex, Exchange.str(ex.json(), "box_guid"));
        box.closed = true;
        JsonObject out = new JsonObject();
        out.addProperty("box_guid", box.guid);
        out.addProperty("box_number", box.number);
        out.addProperty("box_code", box.code);
        out.add("items", boxItems(ex.state, box));
        out.addProperty("status", "closed");
        return Reply.json(out);
    }

    // ---- packs ----

    /**
     * PackAggregateRequest {warehouse_guid, items: [{series_guid, quantity}]} -> PackAggregateResponse:
     * a closed pack of known series ("series_not_found"), each once ("duplicate_series: number"),
     * quantities above zero, all of one nomenclature ("mixed_nomenclature").
     */
    private static MockResponse packAggregate(Exchange ex) {
        ex.requireUser();
        JsonObject body = ex.json();
        String warehouse = Exchange.str(body, "warehouse_guid").trim();
        if (ex.state.warehouse(warehouse) == null) throw Reply.refuse(400, "invalid_warehouse");
        JsonArray items = items(body);
        if (items.size() == 0) throw Reply.refuse(400, "items_required");
        ServerState.Box pack = new ServerState.Box();
        for (JsonElement e : items) {
            JsonObject i = e.getAsJsonObject();
            Seed.Series s = ex.state.series(Exchange.str(i, "series_guid"));
            if (s == null) throw Reply.refuse(400, "series_not_found");
            for (Seed.Line l : pack.items) {
                if (ServerState.same(l.series, s.guid)) throw Reply.refuse(400, "duplicate_series: " + s.number);
            }
            if (!pack.items.isEmpty() && !ServerState.same(pack.items.get(0).nomenclature, s.nomenclature)) {
                throw Reply.refuse(400, "mixed_nomenclature");
            }
            if (quantity(i) <= 0) throw Reply.refuse(400, "quantity_invalid: " + number(quantity(i)));
            Seed.Line l = new Seed.Line();
            l.nomenclature = s.nomenclature;
            l.series = s.guid;
            l.quantity = quantity(i);
            pack.items.add(l);
        }
        pack.guid = UUID.randomUUID().toString();
        pack.code = String.format(Locale.ROOT, "PK%06d", ex.state.boxes.size() + 1);
        pack.warehouse = warehouse;
        pack.closed = true;
        ex.state.boxes.add(pack);
        double total = 0;
        for (Seed.Line l : pack.items) total += l.quantity;
        String nomenclature = pack.items.get(0).nomenclature;
        JsonObject out = new JsonObject();
        out.addProperty("box_guid", pack.guid);
        out.addProperty("box_code", pack.code);
        out.addProperty("nomenclature_guid", nomenclature);
        out.addProperty("nomenclature_name", name(ex.state, nomenclature));
        out.addProperty("quantity_total", total);
        return Reply.json(out);
    }
}
