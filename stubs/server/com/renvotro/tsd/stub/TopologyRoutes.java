// Stand-in for the warehouse server: the warehouse topology and its stock. topology_warehouses (the
// storage areas as rooms with their cells by rack, cells without a room by section and line, and the
// cell group tree), topology_save_room/_group/_cell (add, rename, delete; a blank name is 400, a name
// taken at the same place 409), cell (by "box:<guid>" or its barcode), cell_balances and stock_balance
// (from the state's stock lines). What is saved is what the next load returns.
package com.renvotro.tsd.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import okhttp3.mockwebserver.MockResponse;

final class TopologyRoutes {

    private TopologyRoutes() {}

    static void register(WarehouseServer s) {
        s.api("GET", "/topology_warehouses", TopologyRoutes::topology);
        s.api("POST", "/topology_save_room", TopologyRoutes::saveRoom);
        s.api("POST", "/topology_save_group", TopologyRoutes::saveGroup);
        s.api("POST", "/topology_save_cell", TopologyRoutes::saveCell);
        s.api("GET", "/cell", TopologyRoutes::cell);
        s.api("GET", "/cell_balances", TopologyRoutes::cellBalances);
        s.api("GET", "/stock_balance", TopologyRoutes::stockBalance);
    }

    // ---- topology_warehouses?warehouse= -> TopologyDto ----

    private static MockResponse topology(Exchange ex) {
        ex.requireUser();
        Seed.Warehouse w = ex.state.warehouse(ex.requireQuery("warehouse"));
        if (w == null) throw Reply.refuse(404, "warehouse_not_found");
        List<Seed.Cell> cells = new ArrayList<>();
        for (Seed.Cell c : ex.state.seed.cells) if (ServerState.same(c.warehouse, w.guid)) cells.add(c);
        JsonObject o = new JsonObject();
        o.addProperty("warehouse_guid", w.guid);
        o.addProperty("warehouse_name", w.name);
        o.addProperty("address_mode", w.addressMode);
        JsonArray rooms = new JsonArray();
        for (Seed.StorageArea a : ex.state.seed.storageAreas) {
            if (!ServerState.same(a.warehouse, w.guid)) continue;
            List<Seed.Cell> in = filter(cells, c -> ServerState.same(c.area, a.guid));
            JsonObject r = node(a.name, in, ex.state);
            r.addProperty("guid", a.guid);
            r.addProperty("addressed", a.addressed);
            r.add("racks", byName(in, c -> c.rack, ex.state, (name, rc) -> node(name, rc, ex.state)));
            rooms.add(r);
        }
        o.addProperty("use_rooms", rooms.size() > 0);
        o.addProperty("use_lines", true);
        o.add("rooms", rooms);
        List<Seed.Cell> loose = filter(cells, c -> c.area.isEmpty() && c.group.isEmpty());
        o.add("sections", byName(loose, c -> c.section, ex.state, (name, sc) -> {
            JsonObject sec = node(name, sc, ex.state);
            sec.add("cells", cellsJson(filter(sc, c -> c.line.isEmpty()), ex.state));
            sec.add("lines", byName(filter(sc, c -> !c.line.isEmpty()), c -> c.line, ex.state, (ln, lc) -> {
                JsonObject line = node(ln, lc, ex.state);
                line.add("cells", cellsJson(filter(lc, c -> c.rack.isEmpty()), ex.state));
                line.add("racks", byName(filter(lc, c -> !c.rack.isEmpty()), c -> c.rack, ex.state, (rn, rc) -> node(rn, rc, ex.state)));
                return line;
            }));
            return sec;
        }));
        o.add("groups", groups(ex.state, w.guid, "", cells));
        JsonArray types = new JsonArray();
        for (String t : new String[] {"Хранение", "Приёмка", "Отгрузка"}) {
            JsonObject type = new JsonObject();
            type.addProperty("name", t);
            types.add(type);
        }
        o.add("cell_types", types);
        JsonObject size = new JsonObject();
        size.addProperty("guid", "5a000000-0000-4000-8000-000000000001");
        size.addProperty("name", "Без размера");
        JsonArray sizes = new JsonArray();
        sizes.add(size);
        o.add("size_types", sizes);
        return Reply.json(o);
    }

    private interface Node {
        JsonObject make(String name, List<Seed.Cell> cells);
    }

    private static List<Seed.Cell> filter(List<Seed.Cell> cells, java.util.function.Predicate<Seed.Cell> p) {
        List<Seed.Cell> out = new ArrayList<>();
        for (Seed.Cell c : cells) if (p.test(c)) out.add(c);
        return out;
    }

    /** The cells grouped by a name, in the order the names first come, each group made into a node. */
    private static JsonArray byName(List<Seed.Cell> cells, Function<Seed.Cell, String> key, ServerState st, Node node) {
        Map<String, List<Seed.Cell>> by = new LinkedHashMap<>();
        for (Seed.Cell c : cells) by.computeIfAbsent(key.apply(c), k -> new ArrayList<>()).add(c);
        JsonArray out = new JsonArray();
        for (Map.Entry<String, List<Seed.Cell>> e : by.entrySet()) out.add(node.make(e.getKey(), e.getValue()));
        return out;
    }

    private static JsonObject node(String name, List<Seed.Cell> cells, ServerState st) {
        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        o.addProperty("cells_count", cells.size());
        o.add("cells", cellsJson(cells, st));
        return o;
    }

    private static JsonArray groups(ServerState st, String warehouse, String parent, List<Seed.Cell> cells) {
        JsonArray out = new JsonArray();
        for (Seed.Group g : st.seed.groups) {
            if (!ServerState.same(g.warehouse, warehouse) || !g.parent.equalsIgnoreCase(parent)) continue;
            JsonObject o = node(g.name, filter(cells, c -> ServerState.same(c.group, g.guid)), st);
            o.addProperty("guid", g.guid);
            o.addProperty("level", g.level);
            o.add("groups", groups(st, warehouse, g.guid, cells));
            out.add(o);
        }
        return out;
    }

    private static JsonArray cellsJson(List<Seed.Cell> cells, ServerState st) {
        JsonArray out = new JsonArray();
        for (Seed.Cell c : cells) {
            JsonObject o = new JsonObject();
            o.addProperty("cell_guid", c.guid);
            o.addProperty("cell_name", c.name);
            o.addProperty("cell_code", c.code.isEmpty() ? c.name : c.code);
            o.addProperty("line", c.line);
            o.addProperty("rack", c.rack);
            o.addProperty("group_guid", c.group);
            o.addProperty("section", c.section);
            o.addProperty("level", c.level);
            o.addProperty("position", c.position);
            o.addProperty("cell_type", c.cellType);
            o.addProperty("size_type", "");
            o.addProperty("size_type_guid", c.sizeType);
            o.addProperty("bypass_order", 0);
            o.addProperty("active", c.active);
            o.addProperty("has_stock", !balances(st, c.guid).isEmpty());
            out.add(o);
        }
        return out;
    }

    // ---- saving ----

    private static String name(JsonObject body) {
        String name = Exchange.str(body, "name").trim();
        if (name.isEmpty()) throw Reply.refuse(400, "name_required");
        return name;
    }

    private static boolean delete(JsonObject body) {
        JsonElement e = body.get("delete");
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    /** {room_guid, warehouse_guid, name, addressed} -> {room_guid, room_name, status}; a room is a storage area. */
    private static MockResponse saveRoom(Exchange ex) {
        ex.requireUser();
        JsonObject body = ex.json();
        String warehouse = Exchange.str(body, "warehouse_guid");
        String guid = Exchange.str(body, "room_guid");
        String name = name(body);
        Seed.StorageArea room = guid.isEmpty() ? null : ex.state.storageArea(guid);
        if (!guid.isEmpty() && room == null) throw Reply.refuse(404, "room_not_found");
        for (Seed.StorageArea a : ex.state.seed.storageAreas) {
            if (a != room && ServerState.same(a.warehouse, warehouse) && a.name.equalsIgnoreCase(name)) throw Reply.refuse(409, "room_exists");
        }
        if (room == null) {
            room = new Seed.StorageArea();
            room.guid = UUID.randomUUID().toString();
            room.warehouse = warehouse;
            ex.state.seed.storageAreas.add(room);
        }
        room.name = name;
        room.addressed = body.has("addressed") && body.get("addressed").getAsBoolean();
        JsonObject o = new JsonObject();
        o.addProperty("room_guid", room.guid);
        o.addProperty("room_name", room.name);
        o.addProperty("status", "saved");
        return Reply.json(o);
    }

    /** SaveGroupRequest -> SaveGroupResponse; siblings have distinct names. */
    private static MockResponse saveGroup(Exchange ex) {
        ex.requireUser();
        JsonObject body = ex.json();
        String guid = Exchange.str(body, "group_guid");
        Seed.Group group = null;
        for (Seed.Group g : ex.state.seed.groups) if (!guid.isEmpty() && ServerState.same(g.guid, guid)) group = g;
        if (!guid.isEmpty() && group == null) throw Reply.refuse(404, "group_not_found");
        JsonObject o = new JsonObject();
        if (group != null && delete(body)) {
            ex.state.seed.groups.remove(group);
            o.addProperty("status", "deleted");
        } else {
            String name = name(body);
            String parent = group == null ? Exchange.str(body, "parent_guid") : group.parent;
            String warehouse = group == null ? Exchange.str(body, "warehouse_guid") : group.warehouse;
            for (Seed.Group g : ex.state.seed.groups) {
                if (g != group && ServerState.same(g.warehouse, warehouse) && g.parent.equalsIgnoreCase(parent)
                        && g.name.equalsIgnoreCase(name)) throw Reply.refuse(409, "group_exists");
            }
            if (group == null) {
                group = new Seed.Group();
                group.guid = UUID.randomUUID().toString();
                group.warehouse = warehouse;
                group.parent = parent;
                group.level = body.has("level") ? body.get("level").getAsInt() : 1;
                ex.state.seed.groups.add(group);
            }
            group.name = name;
            o.addProperty("status", "saved");
        }
        o.addProperty("group_guid", group.guid);
        o.addProperty("name", group.name);
        o.addProperty("level", group.level);
        return Reply.json(o);
    }

    /** SaveCellRequest -> SaveCellResponse; cell names are distinct within a warehouse. */
    private static MockResponse saveCell(Exchange ex) {
        ex.requireUser();
        JsonObject body = ex.json();
        String guid = Exchange.str(body, "cell_guid");
        Seed.Cell cell = guid.isEmpty() ? null : ex.state.cell(guid);
        if (!guid.isEmpty() && cell == null) throw Reply.refuse(404, "cell_not_found");
        JsonObject o = new JsonObject();
        if (cell != null && delete(body)) {
            if (!balances(ex.state, cell.guid).isEmpty()) throw Reply.refuse(409, "cell_has_stock");
            ex.state.seed.cells.remove(cell);
            o.addProperty("status", "deleted");
        } else {
            String name = name(body);
            String warehouse = cell == null ? Exchange.str(body, "warehouse_guid") : cell.warehouse;
            for (Seed.Cell c : ex.state.seed.cells) {
                if (c != cell && ServerState.same(c.warehouse, warehouse) && c.name.equalsIgnoreCase(name)) throw Reply.refuse(409, "cell_exists");
            }
            if (cell == null) {
                cell = new Seed.Cell();
                cell.guid = UUID.randomUUID().toString();
                cell.warehouse = warehouse;
                ex.state.seed.cells.add(cell);
            }
            cell.name = name;
            cell.area = Exchange.str(body, "room_guid");
            cell.rack = Exchange.str(body, "rack");
            cell.line = Exchange.str(body, "line");
            cell.section = Exchange.str(body, "section");
            cell.level = Exchange.str(body, "level");
            cell.position = Exchange.str(body, "position");
            cell.cellType = Exchange.str(body, "cell_type");
            cell.sizeType = Exchange.str(body, "size_type_guid");
            cell.code = Exchange.str(body, "code");
            cell.group = Exchange.str(body, "group_guid");
            JsonElement active = body.get("active");
            cell.active = active == null || active.isJsonNull() || active.getAsBoolean();
            o.addProperty("status", "saved");
        }
        o.addProperty("cell_guid", cell.guid);
        o.addProperty("cell_name", cell.name);
        return Reply.json(o);
    }

    // ---- cells and stock ----

    /** barcode= "box:<cell guid>" (the cell's QR label) or the cell's own barcode -> CellDto; 404 "cell_not_found". */
    private static MockResponse cell(Exchange ex) {
        ex.requireUser();
        String code = ex.requireQuery("barcode");
        String guid = code.startsWith("box:") ? code.substring(4) : code;
        for (Seed.Cell c : ex.state.seed.cells) {
            if (ServerState.same(c.guid, guid) || c.barcode.equals(code)) {
                Seed.Warehouse w = ex.state.warehouse(c.warehouse);
                JsonObject o = new JsonObject();
                o.addProperty("cell_guid", c.guid);
                o.addProperty("cell_name", c.name);
                o.addProperty("warehouse_guid", c.warehouse);
                o.addProperty("warehouse_name", w == null ? "" : w.name);
                o.addProperty("address_mode", w == null ? "none" : w.addressMode);
                return Reply.json(o);
            }
        }
        throw Reply.refuse(404, "cell_not_found");
    }

    /** The stock lines in a cell with a quantity. */
    private static List<Seed.Line> balances(ServerState st, String cell) {
        List<Seed.Line> out = new ArrayList<>();
        for (List<Seed.Line> lines : st.stock.values()) {
            for (Seed.Line l : lines) if (l.cell.equalsIgnoreCase(cell) && l.quantity > 0) out.add(l);
        }
        return out;
    }

    /** cell= guid -> [CellBalanceDto]. */
    private static MockResponse cellBalances(Exchange ex) {
        ex.requireUser();
        Seed.Cell c = ex.state.cell(ex.requireQuery("cell"));
        if (c == null) throw Reply.refuse(404, "cell_not_found");
        JsonArray out = new JsonArray();
        for (Seed.Line l : balances(ex.state, c.guid)) {
            JsonObject o = balanceJson(ex.state, l, l.quantity);
            o.addProperty("cell_guid", c.guid);
            o.addProperty("cell_name", c.name);
            out.add(o);
        }
        return Reply.json(out);
    }

    /** warehouse= [, nomenclature=] -> [StockBalanceDto]: the warehouse's stock summed over its cells. */
    private static MockResponse stockBalance(Exchange ex) {
        ex.requireUser();
        String warehouse = ex.requireQuery("warehouse").toLowerCase(Locale.ROOT);
        String nomenclature = ex.query("nomenclature");
        Map<String, Seed.Line> sums = new LinkedHashMap<>();
        for (Seed.Line l : ex.state.stock.getOrDefault(warehouse, new ArrayList<>())) {
            if (nomenclature != null && !ServerState.same(l.nomenclature, nomenclature)) continue;
            String key = (l.nomenclature + "|" + l.characteristic + "|" + l.series).toLowerCase(Locale.ROOT);
            sums.computeIfAbsent(key, k -> {
                Seed.Line sum = new Seed.Line();
                sum.nomenclature = l.nomenclature;
                sum.characteristic = l.characteristic;
                sum.series = l.series;
                return sum;
            }).quantity += l.quantity;
        }
        JsonArray out = new JsonArray();
        for (Seed.Line l : sums.values()) if (l.quantity > 0) out.add(balanceJson(ex.state, l, l.quantity));
        return Reply.json(out);
    }

    private static JsonObject balanceJson(ServerState st, Seed.Line l, double quantity) {
        Seed.Nomenclature n = st.nomenclature(l.nomenclature);
        Seed.Series s = st.series(l.series);
        JsonObject o = new JsonObject();
        o.addProperty("nomenclature_guid", l.nomenclature);
        o.addProperty("nomenclature_name", n == null ? "" : n.name);
        o.addProperty("article", n == null ? "" : n.article);
        o.addProperty("characteristic_guid", l.characteristic);
        o.addProperty("characteristic", "");
        o.addProperty("package", n == null ? "" : n.packageName);
        o.addProperty("quantity", quantity);
        o.addProperty("series", n != null && n.series);
        o.addProperty("series_number_required", n != null && n.seriesNumberRequired);
        o.addProperty("series_guid", s == null ? "" : s.guid);
        o.addProperty("series_number", s == null ? "" : s.number);
        o.addProperty("series_expiration", s == null ? "" : s.expiration);
        return o;
    }
}
