// Stand-in for the warehouse server: transfers. POST transfer (stock from one warehouse to another),
// POST cell_transfer (stock from one cell to another of the same warehouse) and POST resorting (a
// quantity of one item or series booked as another in the same cell), moving the stock of the state.
package com.renvotro.tsd.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import okhttp3.mockwebserver.MockResponse;

final class TransferRoutes {

    private TransferRoutes() {}

    static void register(WarehouseServer s) {
        s.api("POST", "/transfer", TransferRoutes::transfer);
        s.api("POST", "/cell_transfer", TransferRoutes::cellTransfer);
        s.api("POST", "/resorting", TransferRoutes::resorting);
    }

    /** The warehouse's stock lines (made empty when it has none). */
    static List<Seed.Line> stock(ServerState st, String warehouse) {
        return st.stock.computeIfAbsent(warehouse.toLowerCase(Locale.ROOT), k -> new ArrayList<>());
    }

    /** The stock line of an item (nomenclature, characteristic, series) in a cell ("" = not placed); made at 0 when absent. */
    static Seed.Line line(List<Seed.Line> lines, String nomenclature, String characteristic, String series, String cell) {
        for (Seed.Line l : lines) {
            if (ServerState.same(l.nomenclature, nomenclature) && l.characteristic.equalsIgnoreCase(characteristic)
                    && l.series.equalsIgnoreCase(series) && l.cell.equalsIgnoreCase(cell)) return l;
        }
        Seed.Line l = new Seed.Line();
        l.nomenclature = nomenclature;
        l.characteristic = characteristic;
        l.series = series;
        l.cell = cell;
        lines.add(l);
        return l;
    }

    static double quantity(JsonObject item) {
        JsonElement e = item.get("quantity");
        return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
    }

    static List<JsonObject> items(JsonObject body) {
        List<JsonObject> out = new ArrayList<>();
        JsonElement e = body.get("items");
        if (e != null && e.isJsonArray()) for (JsonElement i : e.getAsJsonArray()) out.add(i.getAsJsonObject());
        if (out.isEmpty()) throw Reply.refuse(400, "items_required");
        return out;
    }

    /**
     * The item's nomenclature: 404 "nomenclature_not_found"; one kept by series wants its series
     * ("series_required: name"); a quantity below zero (or, when moved, zero) is "quantity_invalid".
     */
    static Seed.Nomenclature item(Exchange ex, JsonObject i, boolean moved) {
        Seed.Nomenclature n = ex.state.nomenclature(Exchange.str(i, "nomenclature_guid"));
        if (n == null) throw Reply.refuse(404, "nomenclature_not_found");
        if (n.series && Exchange.str(i, "series_guid").isEmpty()) throw Reply.refuse(400, "series_required: " + n.name);
        if (quantity(i) < 0 || moved && quantity(i) == 0) throw Reply.refuse(400, "quantity_invalid");
        return n;
    }

    static Seed.Warehouse warehouse(Exchange ex, String guid) {
        Seed.Warehouse w = ex.state.warehouse(guid);
        if (w == null) throw Reply.refuse(404, "invalid_warehouse");
        return w;
    }

    /** A cell of the warehouse: 404 "cell_not_found", 400 "cell_other_warehouse". */
    static Seed.Cell cell(Exchange ex, String guid, String warehouse) {
        Seed.Cell c = ex.state.cell(guid);
        if (c == null) throw Reply.refuse(404, "cell_not_found");
        if (!ServerState.same(c.warehouse, warehouse)) throw Reply.refuse(400, "cell_other_warehouse");
        return c;
    }

    private static MockResponse done(String prefix, String guidKey, String numberKey, int count) {
        JsonObject out = new JsonObject();
        String number = String.format(Locale.ROOT, "%s-%06d", prefix, count);
        out.addProperty(guidKey, UUID.randomUUID().toString());
        out.addProperty(numberKey, number);
        out.addProperty("order_number", number);
        return Reply.json(out);
    }

    /**
     * TransferRequest {from_warehouse_guid, to_warehouse_guid, items}: each item leaves the source
     * warehouse (its unplaced stock first, then its cells) and arrives unplaced at the target; 400
     * "same_warehouse", "not_enough_stock: name".
     */
    private static MockResponse transfer(Exchange ex) {
        ex.requireUser();
        JsonObject body = ex.json();
        Seed.Warehouse from = warehouse(ex, Exchange.str(body, "from_warehouse_guid"));
        Seed.Warehouse to = warehouse(ex, Exchange.str(body, "to_warehouse_guid"));
        if (from == to) throw Reply.refuse(400, "same_warehouse");
        List<JsonObject> items = items(body);
        for (JsonObject i : items) {
            Seed.Nomenclature n = item(ex, i, true);
            String chr = Exchange.str(i, "characteristic_guid");
            String series = Exchange.str(i, "series_guid");
            double left = quantity(i);
            List<Seed.Line> source = stock(ex.state, from.guid);
            source.sort((a, b) -> a.cell.isEmpty() == b.cell.isEmpty() ? 0 : a.cell.isEmpty() ? -1 : 1);
            for (Seed.Line l : source) {
                if (left <= 0 || !ServerState.same(l.nomenclature, n.guid) || !l.characteristic.equalsIgnoreCase(chr)
                        || !l.series.equalsIgnoreCase(series)) continue;
                double taken = Math.min(left, l.quantity);
                l.quantity -= taken;
                left -= taken;
            }
            if (left > 0.0005) throw Reply.refuse(400, "not_enough_stock: " + n.name);
            line(stock(ex.state, to.guid), n.guid, chr, series, "").quantity += quantity(i);
        }
        return done("ПМ", "transfer_guid", "transfer_number", ++ex.state.transfers);
    }

    /**
     * CellTransferRequest {warehouse_guid, from_cell_guid, to_cell_guid, items}: both cells of the
     * warehouse, not the same ("same_cell"), each quantity within the source cell's balance
     * ("quantity_exceeds_balance: name").
     */
    private static MockResponse cellTransfer(Exchange ex) {
        ex.requireUser();
        JsonObject body = ex.json();
        Seed.Warehouse w = warehouse(ex, Exchange.str(body, "warehouse_guid"));
        Seed.Cell from = cell(ex, Exchange.str(body, "from_cell_guid"), w.guid);
        Seed.Cell to = cell(ex, Exchange.str(body, "to_cell_guid"), w.guid);
        if (from == to) throw Reply.refuse(400, "same_cell");
        List<Seed.Line> lines = stock(ex.state, w.guid);
        for (JsonObject i : items(body)) {
            Seed.Nomenclature n = item(ex, i, true);
            String chr = Exchange.str(i, "characteristic_guid");
            String series = Exchange.str(i, "series_guid");
            Seed.Line src = line(lines, n.guid, chr, series, from.guid);
            if (quantity(i) > src.quantity + 0.0005) throw Reply.refuse(400, "quantity_exceeds_balance: " + n.name);
            src.quantity -= quantity(i);
            line(lines, n.guid, chr, series, to.guid).quantity += quantity(i);
        }
        return done("ПЯ", "transfer_guid", "transfer_number", ++ex.state.transfers);
    }

    /**
     * ResortingRequest {warehouse_guid, cell_guid, from_*, to_*, quantity}: the quantity of the
     * "from" item leaves the cell ("quantity_exceeds_balance: name") and the "to" item (of another
     * kind, "same_item") takes its place; a series must be of its item ("series_other_item").
     */
    private static MockResponse resorting(Exchange ex) {
        ex.requireUser();
        JsonObject b = ex.json();
        Seed.Warehouse w = warehouse(ex, Exchange.str(b, "warehouse_guid"));
        String cell = Exchange.str(b, "cell_guid");
        if (!cell.isEmpty()) cell = cell(ex, cell, w.guid).guid;
        Seed.Nomenclature from = ex.state.nomenclature(Exchange.str(b, "from_nomenclature_guid"));
        Seed.Nomenclature to = ex.state.nomenclature(Exchange.str(b, "to_nomenclature_guid"));
        if (from == null || to == null) throw Reply.refuse(404, "nomenclature_not_found");
        String fromChr = Exchange.str(b, "from_characteristic_guid");
        String toChr = Exchange.str(b, "to_characteristic_guid");
        String fromSeries = Exchange.str(b, "from_series_guid");
        String toSeries = Exchange.str(b, "to_series_guid");
        for (String[] s : new String[][] {{fromSeries, from.guid}, {toSeries, to.guid}}) {
            Seed.Series known = ex.state.series(s[0]);
            if (!s[0].isEmpty() && (known == null || !ServerState.same(known.nomenclature, s[1]))) throw Reply.refuse(400, "series_other_item");
        }
        if (from == to && fromChr.equalsIgnoreCase(toChr) && fromSeries.equalsIgnoreCase(toSeries)) throw Reply.refuse(400, "same_item");
        if (to.series && toSeries.isEmpty()) throw Reply.refuse(400, "series_required: " + to.name);
        double q = quantity(b);
        if (q <= 0) throw Reply.refuse(400, "quantity_invalid");
        List<Seed.Line> lines = stock(ex.state, w.guid);
        Seed.Line src = line(lines, from.guid, fromChr, fromSeries, cell);
        if (q > src.quantity + 0.0005) throw Reply.refuse(400, "quantity_exceeds_balance: " + from.name);
        src.quantity -= q;
        line(lines, to.guid, toChr, toSeries, cell).quantity += q;
        return done("ПС", "resorting_guid", "resorting_number", ++ex.state.resortings);
    }
}
