// Stand-in for the warehouse server: production. production_stages (the documents "production_stages"
// of a warehouse: stage name in comment, one item per line with what is left to produce) and POST
// production_stage_output (adds to a line's produced quantity; the stage is done when every line is);
// the SMT feeders of a warehouse: feeder_list, feeder_add, feeder_status and POST feeder_install (puts
// a reel, i.e. a series, on a feeder; a replacement must be of the nomenclature already installed).
package com.renvotro.tsd.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import okhttp3.mockwebserver.MockResponse;

final class ProductionRoutes {

    private ProductionRoutes() {}

    static void register(WarehouseServer s) {
        s.api("GET", "/production_stages", ProductionRoutes::stages);
        s.api("POST", "/production_stage_output", ProductionRoutes::output);
        s.api("GET", "/feeder_list", ProductionRoutes::feeders);
        s.api("POST", "/feeder_add", ProductionRoutes::addFeeder);
        s.api("GET", "/feeder_status", ex -> {
            ex.requireUser();
            return Reply.json(feederJson(ex.state, feeder(ex.state, ex.requireQuery("warehouse"), ex.requireQuery("feeder"), true)));
        });
        s.api("POST", "/feeder_install", ProductionRoutes::install);
    }

    // ---- production stages ----

    private static MockResponse stages(Exchange ex) {
        ex.requireUser();
        String warehouse = ex.requireQuery("warehouse");
        JsonArray stages = new JsonArray();
        for (Seed.Document d : ex.state.docs("production_stages")) {
            if (!ServerState.same(d.warehouse, warehouse)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("guid", d.guid);
            o.addProperty("number", d.number);
            o.addProperty("date", d.date);
            o.addProperty("stage_name", d.comment);
            o.addProperty("product_name", d.lines.isEmpty() ? "" : nomenclatureName(ex.state, d.lines.get(0).nomenclature));
            o.addProperty("quantity_plan", ServerState.plannedTotal(d));
            o.addProperty("quantity_fact", ServerState.doneTotal(d));
            o.addProperty("status", d.status);
            JsonArray items = new JsonArray();
            for (int i = 0; i < d.lines.size(); i++) {
                Seed.Line l = d.lines.get(i);
                if (l.done > 0) items.add(itemJson(ex.state, l, String.valueOf(i + 1) + "p", l.done, true));
                if (l.quantity > l.done) items.add(itemJson(ex.state, l, String.valueOf(i + 1), l.quantity - l.done, false));
            }
            o.add("items", items);
            stages.add(o);
        }
        JsonObject out = new JsonObject();
        out.add("stages", stages);
        return Reply.json(out);
    }

    /** A line's produced part (row key "<n>p") or what is left of it (row key "<n>"). */
    private static JsonObject itemJson(ServerState st, Seed.Line l, String rowKey, double quantity, boolean produced) {
        Seed.Series s = st.series(l.series);
        JsonObject item = new JsonObject();
        item.addProperty("row_key", rowKey);
        item.addProperty("nomenclature_guid", l.nomenclature);
        item.addProperty("nomenclature_name", nomenclatureName(st, l.nomenclature));
        item.addProperty("characteristic_guid", l.characteristic);
        item.addProperty("characteristic", "");
        item.addProperty("series_guid", l.series);
        item.addProperty("series_number", s == null ? "" : s.number);
        item.addProperty("series_expiration", s == null ? "" : s.expiration);
        item.addProperty("quantity", quantity);
        item.addProperty("produced", produced);
        return item;
    }

    /** {stage_guid, row_key, quantity}: more than is left, or nothing, is 400 "invalid_quantity". */
    private static MockResponse output(Exchange ex) {
        ex.requireUser();
        JsonObject body = ex.json();
        Seed.Document d = ex.state.doc("production_stages", Exchange.str(body, "stage_guid"));
        if (d == null) throw Reply.refuse(404, "stage_not_found");
        int row;
        try {
            row = Integer.parseInt(Exchange.str(body, "row_key")) - 1;
        } catch (NumberFormatException e) {
            row = -1;
        }
        if (row < 0 || row >= d.lines.size()) throw Reply.refuse(404, "row_not_found");
        Seed.Line l = d.lines.get(row);
        double quantity = body.has("quantity") ? body.get("quantity").getAsDouble() : 0;
        if (quantity <= 0 || quantity > l.quantity - l.done + 0.0001) throw Reply.refuse(400, "invalid_quantity");
        l.done += quantity;
        if (ServerState.doneTotal(d) >= ServerState.plannedTotal(d)) d.status = "Выполнен";
        JsonObject o = new JsonObject();
        o.addProperty("stage_guid", d.guid);
        o.addProperty("stage_number", d.number);
        o.addProperty("row_key", String.valueOf(row + 1));
        o.addProperty("quantity", l.done);
        o.addProperty("status", d.status);
        return Reply.json(o);
    }

    private static String nomenclatureName(ServerState st, String guid) {
        Seed.Nomenclature n = st.nomenclature(guid);
        return n == null ? "" : n.name;
    }

    // ---- feeders ----

    private static Seed.Feeder feeder(ServerState st, String warehouse, String code, boolean required) {
        for (Seed.Feeder f : st.seed.feeders) {
            if (ServerState.same(f.warehouse, warehouse) && f.code.equalsIgnoreCase(code.trim())) return f;
        }
        if (required) throw Reply.refuse(404, "feeder_not_found");
        return null;
    }

    private static JsonObject feederJson(ServerState st, Seed.Feeder f) {
        Seed.Series s = st.series(f.series);
        JsonObject o = new JsonObject();
        o.addProperty("feeder_code", f.code);
        o.addProperty("installed", s != null);
        o.addProperty("nomenclature_guid", s == null ? "" : s.nomenclature);
        o.addProperty("nomenclature_name", s == null ? "" : nomenclatureName(st, s.nomenclature));
        o.addProperty("characteristic", "");
        o.addProperty("series_guid", s == null ? "" : s.guid);
        o.addProperty("series_number", s == null ? "" : s.number);
        o.addProperty("series_expiration", s == null ? "" : s.expiration);
        o.addProperty("installed_at", s == null ? "" : f.installedAt);
        o.addProperty("installed_by_name", s == null ? "" : f.installedBy);
        return o;
    }

    private static MockResponse feeders(Exchange ex) {
        ex.requireUser();
        String warehouse = ex.requireQuery("warehouse");
        JsonArray list = new JsonArray();
        for (Seed.Feeder f : ex.state.seed.feeders) if (ServerState.same(f.warehouse, warehouse)) list.add(feederJson(ex.state, f));
        JsonObject out = new JsonObject();
        out.add("feeders", list);
        return Reply.json(out);
    }

    /** {warehouse_guid, feeder_code}: registers the feeder unless the warehouse has it. */
    private static MockResponse addFeeder(Exchange ex) {
        ex.requireUser();
        JsonObject body = ex.json();
        String warehouse = Exchange.str(body, "warehouse_guid");
        String code = Exchange.str(body, "feeder_code").trim();
        if (code.isEmpty()) throw Reply.refuse(400, "feeder_code_required");
        if (ex.state.warehouse(warehouse) == null) throw Reply.refuse(404, "warehouse_not_found");
        Seed.Feeder f = feeder(ex.state, warehouse, code, false);
        boolean created = f == null;
        if (created) {
            f = new Seed.Feeder();
            f.code = code;
            f.warehouse = warehouse;
            ex.state.seed.feeders.add(f);
        }
        JsonObject o = new JsonObject();
        o.addProperty("feeder_code", f.code);
        o.addProperty("created", created);
        o.addProperty("installed", !f.series.isEmpty());
        return Reply.json(o);
    }

    /** {warehouse_guid, feeder_code, series_guid}; 409 "wrong_reel_type" for a reel of another nomenclature. */
    private static MockResponse install(Exchange ex) {
        ServerState.UserSession user = ex.requireUser();
        JsonObject body = ex.json();
        Seed.Feeder f = feeder(ex.state, Exchange.str(body, "warehouse_guid"), Exchange.str(body, "feeder_code"), true);
        Seed.Series reel = ex.state.series(Exchange.str(body, "series_guid"));
        if (reel == null) throw Reply.refuse(404, "series_not_found");
        Seed.Series old = ex.state.series(f.series);
        if (old != null && !ServerState.same(old.nomenclature, reel.nomenclature)) throw Reply.refuse(409, "wrong_reel_type");
        f.series = reel.guid;
        f.installedAt = LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"));
        f.installedBy = user.user.name;
        JsonObject o = feederJson(ex.state, f);
        o.addProperty("replaced", old != null);
        return Reply.json(o);
    }
}
