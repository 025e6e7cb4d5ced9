// Stand-in for the warehouse server: placement. placement_order (an order's lines with their cells and
// the warehouse's cells), POST placement (line progress, a pack put into a cell, or the final submit
// that completes the order) and packing_box (a box or pack by guid or code, with its series). Placed
// quantities move into the cells' stock; each change is pushed to the /placement sockets as a
// "placement_update" list frame.
package com.renvotro.tsd.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;

final class PlacementRoutes {

    static final String IN_WORK = "В работе";
    static final String DONE = "Выполнено";

    private PlacementRoutes() {}

    static void register(WarehouseServer s) {
        s.api("GET", "/placement_order", PlacementRoutes::placementOrder);
        s.api("POST", "/placement", PlacementRoutes::placement);
        s.api("GET", "/packing_box", PlacementRoutes::packingBox);
    }

    // ---- placement_order?guid= -> PickingOrderDto ----

    private static MockResponse placementOrder(Exchange ex) {
        ServerState.UserSession s = ex.requireUser();
        Seed.Document d = order(ex.state, ex.requireQuery("guid"));
        takenByOther(d, s);
        Seed.Warehouse w = ex.state.warehouse(d.warehouse);
        JsonObject o = new JsonObject();
        o.addProperty("order_guid", d.guid);
        o.addProperty("order_number", d.number);
        o.addProperty("order_date", d.date);
        o.addProperty("warehouse_guid", d.warehouse);
        o.addProperty("warehouse_name", w == null ? "" : w.name);
        o.addProperty("address_mode", w == null ? "none" : w.addressMode);
        o.addProperty("status", d.status);
        o.addProperty("executor_guid", d.executor);
        o.addProperty("executor_name", ex.state.userName(d.executor));
        JsonArray items = new JsonArray();
        for (Seed.Line l : d.lines) items.add(lineJson(ex.state, l));
        o.add("items", items);
        JsonArray cells = new JsonArray();
        for (Seed.Cell c : ex.state.seed.cells) {
            if (!ServerState.same(c.warehouse, d.warehouse)) continue;
            JsonObject j = new JsonObject();
            j.addProperty("cell_guid", c.guid);
            j.addProperty("cell_name", c.name);
            j.addProperty("warehouse_guid", c.warehouse);
            j.addProperty("address_mode", w == null ? "none" : w.addressMode);
            cells.add(j);
        }
        o.add("cells", cells);
        return Reply.json(o);
    }

    private static Seed.Document order(ServerState st, String guid) {
        Seed.Document d = st.doc(OrderListRoutes.PLACEMENT, guid);
        if (d == null) throw Reply.refuse(404, "order_not_found");
        return d;
    }

    private static void takenByOther(Seed.Document d, ServerState.UserSession s) {
        if (!d.done && !d.executor.isEmpty() && !ServerState.same(d.executor, s.user.guid)) {
            throw Reply.refuse(409, "task_assigned_to_other");
        }
    }

    // ---- POST placement {order_guid, items: [OperationItem], finalize, box_guid} -> OperationResponse ----

    /**
     * Each item sets the placed quantity of its line (same nomenclature and characteristic, and the
     * same series where the line has one), at most the ordered quantity, into a cell of the order's
     * warehouse (by guid or name). All items are checked before any is applied. A box_guid marks that
     * box placed (409 when it already is); finalize wants every line placed in full.
     */
    private static MockResponse placement(Exchange ex) {
        ServerState.UserSession s = ex.requireUser();
        JsonObject body = ex.json();
        Seed.Document d = order(ex.state, Exchange.str(body, "order_guid"));
        if (d.done) throw Reply.refuse(409, "placement_already_completed");
        takenByOther(d, s);
        String boxGuid = Exchange.str(body, "box_guid");
        ServerState.Box box = null;
        if (!boxGuid.isEmpty()) {
            box = box(ex.state, boxGuid);
            if (box.placed) throw Reply.refuse(409, "box_already_placed");
        }
        Map<Seed.Line, JsonObject> changes = new LinkedHashMap<>();
        Map<Seed.Line, Seed.Cell> cells = new LinkedHashMap<>();
        JsonElement items = body.get("items");
        for (JsonElement e : items != null && items.isJsonArray() ? items.getAsJsonArray() : new JsonArray()) {
            JsonObject item = e.getAsJsonObject();
            Seed.Line l = lineFor(ex.state, d, item);
            String name = name(ex.state, l.nomenclature);
            double qty = item.get("quantity").getAsDouble();
            if (qty < 0 || qty > l.quantity + 0.0005) throw Reply.refuse(400, "quantity_exceeds_plan: " + name);
            String cellCode = Exchange.str(item, "cell_guid");
            Seed.Cell cell = cellCode.isEmpty() ? ex.state.cell(l.cell) : cell(ex.state, cellCode);
            if (cell == null) throw Reply.refuse(400, "cell_not_found: " + cellCode);
            if (!ServerState.same(cell.warehouse, d.warehouse)) throw Reply.refuse(400, "cell_other_warehouse: " + cell.name);
            changes.put(l, item);
            cells.put(l, cell);
        }
        for (Map.Entry<Seed.Line, JsonObject> c : changes.entrySet()) {
            Seed.Line l = c.getKey();
            double qty = c.getValue().get("quantity").getAsDouble();
            String series = Exchange.str(c.getValue(), "series_guid");
            if (l.series.isEmpty() && ex.state.series(series) != null) l.series = ex.state.series(series).guid;
            moveStock(ex.state, d.warehouse, l, cells.get(l).guid, qty - l.done);
            l.done = qty;
            l.cell = cells.get(l).guid;
        }
        if (box != null) box.placed = true;
        d.executor = s.user.guid;
        d.status = IN_WORK;
        boolean finalize = body.has("finalize") && body.get("finalize").getAsBoolean();
        if (finalize) {
            for (Seed.Line l : d.lines) {
                if (Math.abs(l.done - l.quantity) > 0.001) throw Reply.refuse(400, "placement_incomplete: " + name(ex.state, l.nomenclature));
            }
            d.done = true;
            d.status = DONE;
        }
        ex.server.sockets().broadcast("/placement", d.warehouse,
                OrderListRoutes.listFrame(ex.state, OrderListRoutes.PLACEMENT, "placement_update", d.warehouse));
        JsonObject o = new JsonObject();
        o.addProperty("order_guid", d.guid);
        o.addProperty("order_number", d.number);
        o.addProperty("status", d.status);
        return Reply.json(o);
    }

    private static Seed.Line lineFor(ServerState st, Seed.Document d, JsonObject item) {
        String nomenclature = Exchange.str(item, "nomenclature_guid");
        String characteristic = Exchange.str(item, "characteristic_guid");
        String series = Exchange.str(item, "series_guid");
        for (Seed.Line l : d.lines) {
            if (ServerState.same(l.nomenclature, nomenclature) && l.characteristic.equalsIgnoreCase(characteristic)
                    && (l.series.isEmpty() || series.isEmpty() || ServerState.same(l.series, series))) return l;
        }
        throw Reply.refuse(400, "item_not_in_order: " + name(st, nomenclature));
    }

    private static String name(ServerState st, String nomenclature) {
        Seed.Nomenclature n = st.nomenclature(nomenclature);
        return n == null ? nomenclature : n.name;
    }

    /** A cell by guid, name or barcode. */
    private static Seed.Cell cell(ServerState st, String code) {
        for (Seed.Cell c : st.seed.cells) {
            if (ServerState.same(c.guid, code) || c.name.equalsIgnoreCase(code) || c.barcode.equalsIgnoreCase(code)) return c;
        }
        return null;
    }

    /** Moves a placed quantity (negative: taken back) out of the warehouse's unplaced stock into the cell. */
    private static void moveStock(ServerState st, String warehouse, Seed.Line l, String cell, double delta) {
        if (Math.abs(delta) < 0.0005) return;
        List<Seed.Line> lines = st.stock.computeIfAbsent(warehouse.toLowerCase(Locale.ROOT), k -> new ArrayList<>());
        Seed.Line unplaced = stockLine(lines, l, "");
        if (unplaced != null) unplaced.quantity = Math.max(0, unplaced.quantity - delta);
        Seed.Line inCell = stockLine(lines, l, cell);
        if (inCell == null) {
            inCell = new Seed.Line();
            inCell.nomenclature = l.nomenclature;
            inCell.characteristic = l.characteristic;
            inCell.series = l.series;
            inCell.cell = cell;
            lines.add(inCell);
        }
        inCell.quantity += delta;
    }

    private static Seed.Line stockLine(List<Seed.Line> lines, Seed.Line l, String cell) {
        for (Seed.Line s : lines) {
            if (ServerState.same(s.nomenclature, l.nomenclature) && s.characteristic.equalsIgnoreCase(l.characteristic)
                    && s.series.equalsIgnoreCase(l.series) && s.cell.equalsIgnoreCase(cell)) return s;
        }
        return null;
    }

    // ---- packing_box?box= -> PackingBoxDto ----

    private static MockResponse packingBox(Exchange ex) {
        ex.requireUser();
        ServerState.Box b = box(ex.state, ex.requireQuery("box"));
        JsonObject o = new JsonObject();
        o.addProperty("box_guid", b.guid);
        o.addProperty("box_code", b.code);
        o.addProperty("nomenclature_name", b.items.isEmpty() ? "" : name(ex.state, b.items.get(0).nomenclature));
        o.addProperty("warehouse_guid", b.warehouse);
        o.addProperty("warehouse_name", ex.state.warehouseName(b.warehouse));
        o.addProperty("order_guid", b.order);
        o.addProperty("placed", b.placed);
        double total = 0;
        JsonArray items = new JsonArray();
        for (Seed.Line l : b.items) {
            Seed.Series s = ex.state.series(l.series);
            JsonObject i = new JsonObject();
            i.addProperty("series_guid", l.series);
            i.addProperty("series_number", s == null ? "" : s.number);
            i.addProperty("series_expiration", s == null ? "" : s.expiration);
            i.addProperty("quantity", l.quantity);
            i.addProperty("nomenclature_guid", l.nomenclature);
            i.addProperty("nomenclature_name", name(ex.state, l.nomenclature));
            i.addProperty("characteristic_guid", l.characteristic);
            items.add(i);
            total += l.quantity;
        }
        o.addProperty("quantity_total", total);
        o.add("items", items);
        return Reply.json(o);
    }

    private static ServerState.Box box(ServerState st, String code) {
        for (ServerState.Box b : st.boxes) if (ServerState.same(b.guid, code) || b.code.equalsIgnoreCase(code)) return b;
        throw Reply.refuse(404, "box_not_found");
    }

    /** An order line as the placement and picking screens read it. */
    static JsonObject lineJson(ServerState st, Seed.Line l) {
        Seed.Nomenclature n = st.nomenclature(l.nomenclature);
        Seed.Cell cell = st.cell(l.cell);
        Seed.Series series = st.series(l.series);
        JsonObject i = new JsonObject();
        i.addProperty("nomenclature_guid", l.nomenclature);
        i.addProperty("nomenclature_name", n == null ? "" : n.name);
        i.addProperty("article", n == null ? "" : n.article);
        i.addProperty("characteristic_guid", l.characteristic);
        i.addProperty("cell", cell == null ? "" : cell.name);
        i.addProperty("cell_guid", l.cell);
        i.addProperty("quantity", l.quantity);
        i.addProperty("quantity_picked", l.done);
        i.addProperty("series", n != null && n.series);
        i.addProperty("series_number_required", n != null && n.seriesNumberRequired);
        i.addProperty("series_expiration_required", n != null && n.seriesExpirationRequired);
        i.addProperty("series_guid", series == null ? "" : series.guid);
        i.addProperty("series_number", series == null ? "" : series.number);
        i.addProperty("series_expiration", series == null ? "" : series.expiration);
        return i;
    }
}
