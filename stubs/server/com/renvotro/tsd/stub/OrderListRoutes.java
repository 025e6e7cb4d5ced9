// Stand-in for the warehouse server: the order lists the menu badges and the order screens read —
// purchase_orders, placement_orders, picking_orders, assembly_orders, inventory_documents — built
// from the documents in the state; finished ("done") documents are not listed. The JSON builders
// are shared with the areas that change these documents and push list updates over the proxy.
package com.renvotro.tsd.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;

final class OrderListRoutes {

    static final String PURCHASE = "purchase_orders";
    static final String PLACEMENT = "placement_orders";
    static final String PICKING = "picking_orders";
    static final String ASSEMBLY = "assembly_orders";
    static final String INVENTORY = "inventory_documents";

    private OrderListRoutes() {}

    static void register(WarehouseServer s) {
        s.api("GET", "/purchase_orders", OrderListRoutes::purchaseOrders);
        s.api("GET", "/placement_orders", ex -> placementLike(ex, PLACEMENT));
        s.api("GET", "/picking_orders", ex -> placementLike(ex, PICKING));
        s.api("GET", "/assembly_orders", OrderListRoutes::assemblyOrders);
        s.api("GET", "/inventory_documents", OrderListRoutes::inventoryDocuments);
    }

    // ---- selection ----

    /**
     * The open documents of a list in a warehouse (null or blank = any), within the storage areas
     * given as "g1,g2" (null or blank = any; a document must share one), and free or taken by the
     * executor (null or blank = anyone's).
     */
    static List<Seed.Document> open(ServerState st, String list, String warehouse, String areas, String executor) {
        List<String> areaList = new ArrayList<>();
        if (areas != null) {
            for (String a : Arrays.asList(areas.split(","))) if (!a.trim().isEmpty()) areaList.add(a.trim());
        }
        List<Seed.Document> out = new ArrayList<>();
        for (Seed.Document d : st.docs(list)) {
            if (d.done) continue;
            if (!blank(warehouse) && !ServerState.same(d.warehouse, warehouse.trim())) continue;
            if (!blank(executor) && !d.executor.isEmpty() && !ServerState.same(d.executor, executor.trim())) continue;
            if (!areaList.isEmpty() && !sharesArea(d, areaList)) continue;
            out.add(d);
        }
        return out;
    }

    private static boolean sharesArea(Seed.Document d, List<String> areas) {
        for (String mine : d.storageAreas) for (String a : areas) if (ServerState.same(mine, a)) return true;
        return false;
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** A warehouse guid the caller gave must be known: 404 "invalid_warehouse" otherwise. */
    private static String warehouseParam(Exchange ex) {
        String w = ex.query("warehouse");
        if (!blank(w) && ex.state.warehouse(w.trim()) == null) throw Reply.refuse(404, "invalid_warehouse");
        return w;
    }

    // ---- purchase_orders?warehouse=&executor= -> [PurchaseOrderDto] ----

    private static MockResponse purchaseOrders(Exchange ex) {
        ex.requireUser();
        String warehouse = warehouseParam(ex);
        JsonArray out = new JsonArray();
        for (Seed.Document d : open(ex.state, PURCHASE, warehouse, null, ex.query("executor"))) {
            out.add(purchaseOrderJson(ex.state, d));
        }
        return Reply.json(out);
    }

    static JsonObject purchaseOrderJson(ServerState st, Seed.Document d) {
        JsonObject o = new JsonObject();
        o.addProperty("order_guid", d.guid);
        o.addProperty("order_number", d.number);
        o.addProperty("order_date", d.date);
        o.addProperty("partner", d.partner);
        o.addProperty("warehouse_guid", d.warehouse);
        o.addProperty("warehouse_name", st.warehouseName(d.warehouse));
        o.addProperty("quantity_total", ServerState.plannedTotal(d));
        o.addProperty("items_count", d.lines.size());
        o.addProperty("status", d.status);
        o.addProperty("executor_guid", d.executor);
        o.addProperty("executor_name", st.userName(d.executor));
        o.addProperty("order_type", d.orderType);
        return o;
    }

    // ---- placement_orders / picking_orders?warehouse=&storage_areas=&executor= -> [PlacementOrderDto] ----

    private static MockResponse placementLike(Exchange ex, String list) {
        ex.requireUser();
        String warehouse = warehouseParam(ex);
        return Reply.json(placementList(ex.state, list, warehouse, ex.query("storage_areas"), ex.query("executor")));
    }

    static JsonArray placementList(ServerState st, String list, String warehouse, String areas, String executor) {
        JsonArray out = new JsonArray();
        for (Seed.Document d : open(st, list, warehouse, areas, executor)) out.add(placementOrderJson(st, d));
        return out;
    }

    static JsonObject placementOrderJson(ServerState st, Seed.Document d) {
        JsonObject o = new JsonObject();
        o.addProperty("order_guid", d.guid);
        o.addProperty("order_number", d.number);
        o.addProperty("order_date", d.date);
        o.addProperty("warehouse_name", st.warehouseName(d.warehouse));
        o.addProperty("status", d.status);
        o.addProperty("quantity_total", ServerState.plannedTotal(d));
        o.addProperty("items_count", d.lines.size());
        JsonArray areas = new JsonArray();
        for (String a : d.storageAreas) areas.add(a);
        o.add("storage_area_guids", areas);
        o.addProperty("executor_guid", d.executor);
        o.addProperty("executor_name", st.userName(d.executor));
        o.addProperty("picked_quantity_total", ServerState.doneTotal(d));
        o.addProperty("picked_positions_total", ServerState.donePositions(d));
        Seed.Document client = d.clientOrder.isEmpty() ? null : st.anyDoc(d.clientOrder);
        o.addProperty("client_order_guid", client == null ? "" : client.guid);
        o.addProperty("client_order_number", client == null ? "" : client.number);
        o.addProperty("client_order_date", client == null ? "" : client.date);
        o.addProperty("client_order_type", client == null ? "" : client.orderType);
        return o;
    }

    /**
     * A list frame for the proxy: {"type": type, "warehouse": w, "items": [PlacementOrderDto…]} with
     * the warehouse's open orders, as PlacementOrdersActivity / PickingOrdersActivity /
     * PickingItemsActivity read "placement_update" and "picking_update".
     */
    static JsonObject listFrame(ServerState st, String list, String type, String warehouse) {
        JsonObject f = ProxySockets.frame(type);
        f.addProperty("warehouse", warehouse);
        f.add("items", placementList(st, list, warehouse, null, null));
        return f;
    }

    // ---- assembly_orders?warehouse=&address_type= -> AssemblyOrdersResponse ----

    /**
     * Orders sorted into addressed_warehouses / unaddressed_warehouses by their warehouse;
     * address_type ADDRESSED or UNADDRESSED fills only that list.
     */
    private static MockResponse assemblyOrders(Exchange ex) {
        ex.requireUser();
        String warehouse = warehouseParam(ex);
        String type = ex.query("address_type");
        boolean wantAddressed = blank(type) || type.trim().equalsIgnoreCase("ADDRESSED");
        boolean wantUnaddressed = blank(type) || type.trim().equalsIgnoreCase("UNADDRESSED");
        if (!wantAddressed && !wantUnaddressed) throw Reply.refuse(400, "invalid_address_type");
        JsonArray addressed = new JsonArray();
        JsonArray unaddressed = new JsonArray();
        for (Seed.Document d : open(ex.state, ASSEMBLY, warehouse, null, null)) {
            Seed.Warehouse w = ex.state.warehouse(d.warehouse);
            boolean isAddressed = w != null && !"none".equals(w.addressMode);
            if (isAddressed && wantAddressed) addressed.add(assemblyOrderJson(ex.state, d));
            if (!isAddressed && wantUnaddressed) unaddressed.add(assemblyOrderJson(ex.state, d));
        }
        JsonObject out = new JsonObject();
        out.add("addressed_warehouses", addressed);
        out.add("unaddressed_warehouses", unaddressed);
        return Reply.json(out);
    }

    static JsonObject assemblyOrderJson(ServerState st, Seed.Document d) {
        Seed.Warehouse w = st.warehouse(d.warehouse);
        JsonObject o = new JsonObject();
        o.addProperty("order_guid", d.guid);
        o.addProperty("order_number", d.number);
        o.addProperty("order_date", d.date);
        o.addProperty("warehouse_guid", d.warehouse);
        o.addProperty("warehouse_name", w == null ? "" : w.name);
        o.addProperty("warehouse_ordinal_shipment", w != null && w.ordinalShipment);
        o.addProperty("status", d.status);
        o.addProperty("partner", d.partner);
        o.addProperty("order_type", d.orderType);
        o.addProperty("destination_warehouse_name", st.warehouseName(d.destinationWarehouse));
        o.addProperty("comment", d.comment);
        JsonArray items = new JsonArray();
        for (Seed.Line l : d.lines) {
            Seed.Nomenclature n = st.nomenclature(l.nomenclature);
            JsonObject i = new JsonObject();
            i.addProperty("nomenclature_guid", l.nomenclature);
            i.addProperty("nomenclature_name", n == null ? "" : n.name);
            i.addProperty("article", n == null ? "" : n.article);
            i.addProperty("characteristic_guid", l.characteristic);
            i.addProperty("characteristic", "");
            i.addProperty("quantity", l.quantity);
            i.addProperty("picked", l.done);
            i.addProperty("series", n != null && n.series);
            items.add(i);
        }
        o.add("items", items);
        double toShip = ServerState.plannedTotal(d);
        double assembled = ServerState.doneTotal(d);
        o.addProperty("total_to_assemble", Math.max(0, toShip - assembled));
        o.addProperty("total_to_ship", toShip);
        o.addProperty("total_assembled", assembled);
        o.addProperty("state", d.state);
        o.addProperty("executor_guid", d.executor);
        o.addProperty("executor_name", st.userName(d.executor));
        return o;
    }

    // ---- inventory_documents?warehouse= -> InventoryDocumentsResponse ----

    private static MockResponse inventoryDocuments(Exchange ex) {
        ex.requireUser();
        String warehouse = ex.requireQuery("warehouse");
        if (ex.state.warehouse(warehouse) == null) throw Reply.refuse(404, "invalid_warehouse");
        JsonArray docs = new JsonArray();
        for (Seed.Document d : open(ex.state, INVENTORY, warehouse, null, null)) {
            docs.add(inventoryDocumentJson(ex.state, d));
        }
        JsonObject out = new JsonObject();
        out.add("documents", docs);
        return Reply.json(out);
    }

    static JsonObject inventoryDocumentJson(ServerState st, Seed.Document d) {
        JsonObject o = new JsonObject();
        o.addProperty("guid", d.guid);
        o.addProperty("number", d.number);
        o.addProperty("date", d.date);
        o.addProperty("status", d.status);
        o.addProperty("responsible", st.userName(d.executor));
        o.addProperty("room", d.room);
        return o;
    }
}
