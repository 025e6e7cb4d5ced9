// Stand-in for the warehouse server: receipt. purchase_order_items (what is left to receive of a
// purchase order), POST receipt and POST receipt_pack (received quantities go onto the order's lines
// and into the warehouse stock; a pack is also kept as a box of its series), receipt_pack_received,
// generate_barcode, and the production transfers (production_transfer_items / _accept) that the
// receipt order list opens. Receipt screens of the warehouse hear "receipt_update" over the proxy.
package com.renvotro.tsd.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import okhttp3.mockwebserver.MockResponse;

final class ReceiptRoutes {

    static final String ACCEPTED = "Принято";

    private ReceiptRoutes() {}

    static void register(WarehouseServer s) {
        s.api("GET", "/purchase_order_items", ReceiptRoutes::orderItems);
        s.api("POST", "/receipt", ReceiptRoutes::receipt);
        s.api("POST", "/receipt_pack", ReceiptRoutes::receiptPack);
        s.api("GET", "/receipt_pack_received", ReceiptRoutes::packReceived);
        s.api("POST", "/generate_barcode", ReceiptRoutes::generateBarcode);
        s.api("GET", "/production_transfer_items", ReceiptRoutes::transferItems);
        s.api("POST", "/production_transfer_accept", ReceiptRoutes::transferAccept);
    }

    private static Seed.Document order(Exchange ex, String guid) {
        Seed.Document d = ex.state.doc(OrderListRoutes.PURCHASE, guid);
        if (d == null) throw Reply.refuse(404, "order_not_found");
        return d;
    }

    private static JsonArray items(JsonObject body) {
        JsonElement e = body.get("items");
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static double quantity(JsonObject o) {
        JsonElement e = o.get("quantity");
        return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
    }

    // ---- purchase_order_items?order= -> [PurchaseOrderItemDto] ----

    /** One row per line still to receive, with what is left; a line with a planned series carries it. */
    private static MockResponse orderItems(Exchange ex) {
        ex.requireUser();
        Seed.Document d = order(ex, ex.requireQuery("order"));
        JsonArray out = new JsonArray();
        if (d.done) return Reply.json(out);
        for (Seed.Line l : d.lines) {
            double left = l.quantity - l.done;
            if (left <= 0.0001) continue;
            Seed.Nomenclature n = ex.state.nomenclature(l.nomenclature);
            Seed.Series s = ex.state.series(l.series);
            JsonObject o = new JsonObject();
            o.addProperty("nomenclature_guid", l.nomenclature);
            o.addProperty("nomenclature_name", n == null ? "" : n.name);
            o.addProperty("nomenclature_full_name", n == null ? "" : n.fullName);
            o.addProperty("article", n == null ? "" : n.article);
            o.addProperty("characteristic_guid", l.characteristic);
            o.addProperty("characteristic", "");
            o.addProperty("quantity", left);
            o.addProperty("series", n != null && n.series);
            o.addProperty("series_number_required", n != null && n.seriesNumberRequired);
            o.addProperty("series_expiration_required", n != null && n.seriesExpirationRequired);
            if (n != null && n.seriesInstance != null) o.addProperty("series_instance", n.seriesInstance);
            o.addProperty("series_guid", s == null ? "" : s.guid);
            o.addProperty("series_number", s == null ? "" : s.number);
            o.addProperty("series_expiration", s == null ? "" : s.expiration);
            out.add(o);
        }
        return Reply.json(out);
    }

    // ---- POST receipt: ReceiptRequest {order_guid, items, warehouse_guid, user_guid} -> OperationResponse ----

    private static MockResponse receipt(Exchange ex) {
        ex.requireUser();
        JsonObject body = ex.json();
        Seed.Document d = order(ex, Exchange.str(body, "order_guid"));
        if (d.done) throw Reply.refuse(409, "order_already_received");
        JsonArray items = items(body);
        if (items.size() == 0) throw Reply.refuse(400, "items_required");
        String number = receive(ex, d, items);
        JsonObject out = new JsonObject();
        out.addProperty("receipt_guid", ex.state.receipts.get(ex.state.receipts.size() - 1).get("receipt_guid").getAsString());
        out.addProperty("receipt_number", number);
        out.addProperty("order_guid", d.guid);
        out.addProperty("order_number", d.number);
        out.addProperty("status", d.status);
        return Reply.json(out);
    }

    /**
     * Puts the items onto the order: each onto the line of its nomenclature, characteristic and
     * (planned) series that still has room, the rest onto the first such line (over-receipt is kept);
     * an item of another nomenclature becomes a line of its own. Series items need a series: one
     * given by number or expiration only is made. The stock of the warehouse grows by the same.
     */
    private static String receive(Exchange ex, Seed.Document d, JsonArray items) {
        List<Seed.Line> received = new ArrayList<>();
        for (JsonElement e : items) {
            JsonObject i = e.getAsJsonObject();
            String nomenclature = Exchange.str(i, "nomenclature_guid").trim();
            Seed.Nomenclature n = ex.state.nomenclature(nomenclature);
            if (n == null) throw Reply.refuse(400, "nomenclature_not_found");
            double qty = quantity(i);
            if (qty <= 0) throw Reply.refuse(400, "quantity_invalid");
            Seed.Line r = new Seed.Line();
            r.nomenclature = n.guid;
            r.characteristic = Exchange.str(i, "characteristic_guid").trim();
            r.series = seriesOf(ex.state, n, i);
            r.quantity = qty;
            received.add(r);
        }
        for (Seed.Line r : received) {
            Seed.Line target = null;
            for (Seed.Line l : d.lines) {
                if (!ServerState.same(l.nomenclature, r.nomenclature) || !l.characteristic.equalsIgnoreCase(r.characteristic)) continue;
                if (!l.series.isEmpty() && !ServerState.same(l.series, r.series)) continue;
                if (target == null || (target.done >= target.quantity && l.done < l.quantity)) target = l;
            }
            if (target == null) {
                target = new Seed.Line();
                target.nomenclature = r.nomenclature;
                target.characteristic = r.characteristic;
                d.lines.add(target);
            }
            target.done += r.quantity;
            addStock(ex.state, d.warehouse, r);
        }
        boolean all = true;
        for (Seed.Line l : d.lines) all &= l.done + 0.0001 >= l.quantity;
        d.done = all;
        d.status = all ? "Принят" : "В процессе приемки";
        JsonObject receipt = new JsonObject();
        String number = String.format(Locale.ROOT, "ПР-%06d", ex.state.receipts.size() + 1);
        receipt.addProperty("receipt_guid", UUID.randomUUID().toString());
        receipt.addProperty("receipt_number", number);
        receipt.addProperty("order_guid", d.guid);
        receipt.add("items", Reply.GSON.toJsonTree(received));
        ex.state.receipts.add(receipt);
        JsonObject frame = ProxySockets.frame("receipt_update");
        frame.addProperty("warehouse", d.warehouse);
        frame.addProperty("order_guid", d.guid);
        ex.server.sockets().broadcast("/receipt", d.warehouse, frame);
        return number;
    }

    /** The series guid of an item: a known guid, else the series of that number or expiration (made when new). */
    private static String seriesOf(ServerState st, Seed.Nomenclature n, JsonObject item) {
        String guid = Exchange.str(item, "series_guid").trim();
        String number = Exchange.str(item, "series_number").trim();
        String expiration = Exchange.str(item, "series_expiration").trim();
        if (!guid.isEmpty()) {
            if (st.series(guid) == null) throw Reply.refuse(400, "series_not_found");
            return st.series(guid).guid;
        }
        if (number.isEmpty() && expiration.isEmpty()) {
            if (n.series) throw Reply.refuse(400, "series_required: " + n.name);
            return "";
        }
        return LookupRoutes.findOrMakeSeries(st, n.guid, number, expiration).guid;
    }

    private static void addStock(ServerState st, String warehouse, Seed.Line r) {
        List<Seed.Line> lines = st.stock.computeIfAbsent(warehouse.toLowerCase(Locale.ROOT), k -> new ArrayList<>());
        for (Seed.Line l : lines) {
            if (ServerState.same(l.nomenclature, r.nomenclature) && l.characteristic.equalsIgnoreCase(r.characteristic)
                    && l.series.equalsIgnoreCase(r.series)) {
                l.quantity += r.quantity;
                return;
            }
        }
        Seed.Line l = new Seed.Line();
        l.nomenclature = r.nomenclature;
        l.characteristic = r.characteristic;
        l.series = r.series;
        l.quantity = r.quantity;
        lines.add(l);
    }

    // ---- POST receipt_pack: ReceiptPackRequest {order_guid, warehouse_guid, items} -> ReceiptPackResponse ----

    /** A box of series of one nomenclature, received at once; a series goes into one box of an order only. */
    private static MockResponse receiptPack(Exchange ex) {
        ex.requireUser();
        JsonObject body = ex.json();
        Seed.Document d = order(ex, Exchange.str(body, "order_guid"));
        if (d.done) throw Reply.refuse(409, "order_already_received");
        JsonArray items = items(body);
        if (items.size() == 0) throw Reply.refuse(400, "items_required");
        List<String> packed = packedSeries(ex.state, d.guid);
        ServerState.Box box = new ServerState.Box();
        for (JsonElement e : items) {
            JsonObject i = e.getAsJsonObject();
            Seed.Series s = ex.state.series(Exchange.str(i, "series_guid"));
            if (s == null) throw Reply.refuse(400, "series_not_found");
            for (String g : packed) if (ServerState.same(g, s.guid)) throw Reply.refuse(400, "series_already_packed: " + s.number);
            if (!box.items.isEmpty() && !ServerState.same(box.items.get(0).nomenclature, s.nomenclature)) {
                throw Reply.refuse(400, "mixed_nomenclature");
            }
            Seed.Line l = new Seed.Line();
            l.nomenclature = s.nomenclature;
            l.series = s.guid;
            l.quantity = quantity(i);
            box.items.add(l);
            packed.add(s.guid);
        }
        String number = receive(ex, d, items);
        box.guid = UUID.randomUUID().toString();
        box.code = String.format(Locale.ROOT, "BX%06d", ex.state.boxes.size() + 1);
        box.order = d.guid;
        box.warehouse = d.warehouse;
        box.closed = true;
        ex.state.boxes.add(box);
        double total = 0;
        for (Seed.Line l : box.items) total += l.quantity;
        JsonObject out = new JsonObject();
        out.addProperty("receipt_guid", ex.state.receipts.get(ex.state.receipts.size() - 1).get("receipt_guid").getAsString());
        out.addProperty("receipt_number", number);
        out.addProperty("box_guid", box.guid);
        out.addProperty("box_code", box.code);
        out.addProperty("quantity_total", total);
        return Reply.json(out);
    }

    private static List<String> packedSeries(ServerState st, String order) {
        List<String> out = new ArrayList<>();
        for (ServerState.Box b : st.boxes) {
            if (!ServerState.same(b.order, order)) continue;
            for (Seed.Line l : b.items) if (!l.series.isEmpty()) out.add(l.series);
        }
        return out;
    }

    /** receipt_pack_received?order= -> {series: [guid…], count}: the series already in this order's boxes. */
    private static MockResponse packReceived(Exchange ex) {
        ex.requireUser();
        Seed.Document d = order(ex, ex.requireQuery("order"));
        JsonArray series = new JsonArray();
        for (String g : packedSeries(ex.state, d.guid)) series.add(g);
        JsonObject out = new JsonObject();
        out.add("series", series);
        out.addProperty("count", series.size());
        return Reply.json(out);
    }

    // ---- POST generate_barcode {nomenclature_guid, characteristic_guid} -> GenerateBarcodeResponse ----

    /** A new in-house EAN-13 (prefix 2) bound to the nomenclature, so that scanning it finds the item. */
    private static MockResponse generateBarcode(Exchange ex) {
        ex.requireUser();
        JsonObject body = ex.json();
        Seed.Nomenclature n = ex.state.nomenclature(Exchange.str(body, "nomenclature_guid").trim());
        if (n == null) throw Reply.refuse(404, "nomenclature_not_found");
        int count = 0;
        for (Seed.Nomenclature m : ex.state.seed.nomenclature) count += m.barcodes.size();
        String code = String.format(Locale.ROOT, "2900%08d", count + 1);
        int sum = 0;
        for (int i = 0; i < 12; i++) sum += (code.charAt(i) - '0') * (i % 2 == 0 ? 1 : 3);
        code += (10 - sum % 10) % 10;
        n.barcodes.add(code);
        JsonObject out = new JsonObject();
        out.addProperty("barcode", code);
        out.addProperty("nomenclature_guid", n.guid);
        out.addProperty("characteristic_guid", Exchange.str(body, "characteristic_guid"));
        return Reply.json(out);
    }

    // ---- production transfers (purchase orders of type production_transfer) ----

    private static Seed.Document transfer(Exchange ex, String guid) {
        Seed.Document d = ex.state.doc(OrderListRoutes.PURCHASE, guid);
        if (d == null || !"production_transfer".equals(d.orderType)) throw Reply.refuse(404, "transfer_not_found");
        return d;
    }

    /** production_transfer_items?order= -> ProductionTransferItemsResponse; the rows are numbered from 1. */
    private static MockResponse transferItems(Exchange ex) {
        ex.requireUser();
        Seed.Document d = transfer(ex, ex.requireQuery("order"));
        JsonArray items = new JsonArray();
        for (int i = 0; i < d.lines.size() && !d.done; i++) {
            Seed.Line l = d.lines.get(i);
            Seed.Nomenclature n = ex.state.nomenclature(l.nomenclature);
            Seed.Series s = ex.state.series(l.series);
            JsonObject o = new JsonObject();
            o.addProperty("row_id", String.valueOf(i + 1));
            o.addProperty("nomenclature_guid", l.nomenclature);
            o.addProperty("nomenclature_name", n == null ? "" : n.name);
            o.addProperty("characteristic_guid", l.characteristic);
            o.addProperty("characteristic", "");
            o.addProperty("series_guid", s == null ? "" : s.guid);
            o.addProperty("series_number", s == null ? "" : s.number);
            o.addProperty("series_expiration", s == null ? "" : s.expiration);
            o.addProperty("quantity", l.quantity);
            items.add(o);
        }
        JsonObject out = new JsonObject();
        out.addProperty("order_guid", d.guid);
        out.addProperty("order_number", d.number);
        out.addProperty("order_date", d.date);
        out.addProperty("warehouse_name", ex.state.warehouseName(d.warehouse));
        out.addProperty("quantity_total", ServerState.plannedTotal(d));
        out.addProperty("items_count", items.size());
        out.add("items", items);
        return Reply.json(out);
    }

    /**
     * ProductionTransferAcceptRequest {transfer_guid, items: [{row_id, quantity}]}: the accepted
     * quantities go onto the rows and into the stock, and the transfer is closed; 409 when it
     * already was.
     */
    private static MockResponse transferAccept(Exchange ex) {
        ex.requireUser();
        JsonObject body = ex.json();
        Seed.Document d = transfer(ex, Exchange.str(body, "transfer_guid"));
        if (d.done) throw Reply.refuse(409, "transfer_already_accepted");
        for (JsonElement e : items(body)) {
            JsonObject i = e.getAsJsonObject();
            int row;
            try {
                row = Integer.parseInt(Exchange.str(i, "row_id").trim());
            } catch (NumberFormatException nfe) {
                row = 0;
            }
            if (row < 1 || row > d.lines.size()) throw Reply.refuse(400, "row_not_found: " + Exchange.str(i, "row_id"));
            if (quantity(i) < 0) throw Reply.refuse(400, "quantity_invalid");
            Seed.Line l = d.lines.get(row - 1);
            l.done = quantity(i);
            Seed.Line r = new Seed.Line();
            r.nomenclature = l.nomenclature;
            r.characteristic = l.characteristic;
            r.series = l.series;
            r.quantity = l.done;
            if (r.quantity > 0) addStock(ex.state, d.warehouse, r);
        }
        d.done = true;
        d.status = ACCEPTED;
        JsonObject frame = ProxySockets.frame("receipt_update");
        frame.addProperty("warehouse", d.warehouse);
        frame.addProperty("order_guid", d.guid);
        ex.server.sockets().broadcast("/receipt", d.warehouse, frame);
        JsonObject out = new JsonObject();
        out.addProperty("transfer_guid", d.guid);
        out.addProperty("transfer_number", d.number);
        out.addProperty("status", ACCEPTED);
        return Reply.json(out);
    }
}
