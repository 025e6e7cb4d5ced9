// Stand-in for the warehouse server: inventory. inventory_documents/{guid} (GET: the document with its
// lines, accounted and counted; PUT: the counted lines, which complete it), POST inventory (a free
// count: a new completed document) and POST cell_inventory (the counted quantities become the cell's
// stock).
package com.renvotro.tsd.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import okhttp3.mockwebserver.MockResponse;

final class InventoryRoutes {

    private InventoryRoutes() {}

    static void register(WarehouseServer s) {
        s.api("GET", "/inventory_documents/*", InventoryRoutes::document);
        s.api("PUT", "/inventory_documents/*", InventoryRoutes::putDocument);
        s.api("POST", "/inventory", InventoryRoutes::inventory);
        s.api("POST", "/cell_inventory", InventoryRoutes::cellInventory);
    }

    private static Seed.Document doc(Exchange ex) {
        Seed.Document d = ex.state.doc(OrderListRoutes.INVENTORY, ex.lastSegment());
        if (d == null) throw Reply.refuse(404, "document_not_found");
        return d;
    }

    /** -> InventoryDocumentDetailsDto: each line with its accounted (quantity) and counted (done) quantity. */
    private static MockResponse document(Exchange ex) {
        ex.requireUser();
        Seed.Document d = doc(ex);
        JsonObject o = new JsonObject();
        o.addProperty("guid", d.guid);
        o.addProperty("number", d.number);
        o.addProperty("date", d.date);
        o.addProperty("status", d.status);
        o.addProperty("responsible", ex.state.userName(d.executor));
        o.addProperty("warehouse_name", ex.state.warehouseName(d.warehouse));
        JsonArray items = new JsonArray();
        for (Seed.Line l : d.lines) {
            Seed.Nomenclature n = ex.state.nomenclature(l.nomenclature);
            Seed.Series s = ex.state.series(l.series);
            Seed.Cell c = ex.state.cell(l.cell);
            JsonObject i = new JsonObject();
            i.addProperty("nomenclature_guid", l.nomenclature);
            i.addProperty("nomenclature_name", n == null ? "" : n.name);
            i.addProperty("characteristic_guid", l.characteristic);
            i.addProperty("series_guid", l.series);
            i.addProperty("series_number", s == null ? "" : s.number);
            i.addProperty("series_expiration", s == null ? "" : s.expiration);
            i.addProperty("cell_guid", l.cell);
            i.addProperty("cell_name", c == null ? "" : c.name);
            i.addProperty("accounting_qty", l.quantity);
            i.addProperty("fact_qty", l.done);
            i.addProperty("diff", l.done - l.quantity);
            items.add(i);
        }
        o.add("items", items);
        return Reply.json(o);
    }

    /** The items as counted lines of the document: a line the document lacks is a surplus (accounted 0). */
    private static void count(Exchange ex, Seed.Document d, JsonObject body) {
        for (Seed.Line l : d.lines) l.done = 0;
        for (JsonObject i : TransferRoutes.items(body)) {
            Seed.Nomenclature n = TransferRoutes.item(ex, i, false);
            String cell = Exchange.str(i, "cell_guid");
            if (!cell.isEmpty()) TransferRoutes.cell(ex, cell, d.warehouse);
            Seed.Line l = TransferRoutes.line(d.lines, n.guid, Exchange.str(i, "characteristic_guid"), Exchange.str(i, "series_guid"), cell);
            l.done += TransferRoutes.quantity(i);
        }
        d.done = true;
        d.status = "Выполнено";
    }

    private static MockResponse counted(Seed.Document d) {
        JsonObject out = new JsonObject();
        out.addProperty("inventory_guid", d.guid);
        out.addProperty("inventory_number", d.number);
        return Reply.json(out);
    }

    /** InventoryRequest {warehouse_guid, items} for the document: 400 "other_warehouse", 409 "document_completed". */
    private static MockResponse putDocument(Exchange ex) {
        ex.requireUser();
        Seed.Document d = doc(ex);
        JsonObject body = ex.json();
        if (!ServerState.same(d.warehouse, Exchange.str(body, "warehouse_guid"))) throw Reply.refuse(400, "other_warehouse");
        if (d.done) throw Reply.refuse(409, "document_completed");
        count(ex, d, body);
        return counted(d);
    }

    /** InventoryRequest {warehouse_guid, items}: a free count, kept as a new completed document. */
    private static MockResponse inventory(Exchange ex) {
        ServerState.UserSession user = ex.requireUser();
        JsonObject body = ex.json();
        Seed.Warehouse w = TransferRoutes.warehouse(ex, Exchange.str(body, "warehouse_guid"));
        Seed.Document d = new Seed.Document();
        d.guid = UUID.randomUUID().toString();
        d.type = "Документ.ПересчетТоваров";
        d.warehouse = w.guid;
        d.executor = user.user.guid;
        count(ex, d, body);
        d.number = String.format(Locale.ROOT, "ПР-%06d", 100 + ++ex.state.inventories);
        ex.state.seed.documents.get(OrderListRoutes.INVENTORY).add(d);
        return counted(d);
    }

    /**
     * CellInventoryRequest {warehouse_guid, cell_guid, items}: each counted quantity becomes the
     * stock of its item in the cell (0 for what was not found there).
     */
    private static MockResponse cellInventory(Exchange ex) {
        ex.requireUser();
        JsonObject body = ex.json();
        Seed.Warehouse w = TransferRoutes.warehouse(ex, Exchange.str(body, "warehouse_guid"));
        Seed.Cell c = TransferRoutes.cell(ex, Exchange.str(body, "cell_guid"), w.guid);
        List<Seed.Line> stock = TransferRoutes.stock(ex.state, w.guid);
        List<JsonObject> items = TransferRoutes.items(body);
        for (JsonObject i : items) {
            Seed.Nomenclature n = ex.state.nomenclature(Exchange.str(i, "nomenclature_guid"));
            if (n == null) throw Reply.refuse(404, "nomenclature_not_found");
            if (TransferRoutes.quantity(i) < 0) throw Reply.refuse(400, "quantity_invalid");
        }
        for (JsonObject i : items) {
            TransferRoutes.line(stock, Exchange.str(i, "nomenclature_guid"), Exchange.str(i, "characteristic_guid"),
                    Exchange.str(i, "series_guid"), c.guid).quantity = TransferRoutes.quantity(i);
        }
        JsonObject out = new JsonObject();
        out.addProperty("inventory_guid", UUID.randomUUID().toString());
        out.addProperty("inventory_number", String.format(Locale.ROOT, "ИЯ-%06d", ++ex.state.inventories));
        return Reply.json(out);
    }
}
