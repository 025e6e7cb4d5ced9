// Stand-in for the warehouse server: the core REST routes. register_device (admin key -> device
// token), users and auth (device token -> user token), warehouses, storage_areas and object_type
// (user token), all answered from the state.
package com.renvotro.tsd.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import okhttp3.mockwebserver.MockResponse;

final class CoreRoutes {

    private CoreRoutes() {}

    static void register(WarehouseServer s) {
        s.api("POST", "/register_device", CoreRoutes::registerDevice);
        s.api("GET", "/users", CoreRoutes::users);
        s.api("POST", "/auth", CoreRoutes::auth);
        s.api("GET", "/warehouses", CoreRoutes::warehouses);
        s.api("GET", "/storage_areas", CoreRoutes::storageAreas);
        s.api("GET", "/object_type", CoreRoutes::objectType);
    }

    /** Body RegisterDeviceRequest {device_id, device_name, provisioning_key} -> TokenResponse. */
    private static MockResponse registerDevice(Exchange ex) {
        JsonObject body = ex.json();
        String deviceId = Exchange.str(body, "device_id").trim();
        String key = Exchange.str(body, "provisioning_key").trim();
        if (deviceId.isEmpty()) throw Reply.refuse(400, "device_id_required");
        if (key.isEmpty() || !key.equals(ex.state.seed.provisioning.key)) {
            throw Reply.refuse(403, "invalid_provisioning_key");
        }
        String token = ex.state.registerDevice(deviceId);
        JsonObject out = new JsonObject();
        out.addProperty("access_token", token);
        out.addProperty("token_type", "device");
        out.addProperty("expires_in", 0);
        return Reply.json(out);
    }

    /**
     * List of TsdUser. LoginActivity and ConnectionSettingsClickListener send the device token;
     * ConnectionSettingsActivity's connection test (its "ping") sends the user token, so a live user
     * session of a device is accepted as well.
     */
    private static MockResponse users(Exchange ex) {
        if (ex.state.userForToken(ex.token()) == null) ex.requireDevice();
        JsonArray out = new JsonArray();
        for (Seed.User u : ex.state.seed.users) out.add(userJson(u));
        return Reply.json(out);
    }

    /**
     * Device token + AuthRequest {user_guid} -> AuthResponse. A wrong device token is 401 (the app
     * then re-registers and retries); an unknown user is 404 (SessionHealPolicy.authOutcome sends
     * the user back to the login screen on 403/404).
     */
    private static MockResponse auth(Exchange ex) {
        String deviceId = ex.requireDevice();
        String guid = Exchange.str(ex.json(), "user_guid").trim();
        if (guid.isEmpty()) throw Reply.refuse(400, "user_guid_required");
        Seed.User user = ex.state.user(guid);
        if (user == null) throw Reply.refuse(404, "user_not_found");
        ServerState.UserSession session = ex.state.login(deviceId, user);
        JsonObject out = new JsonObject();
        out.addProperty("access_token", session.token);
        out.addProperty("token_type", "user");
        out.addProperty("expires_in", 0);
        out.addProperty("mode", user.mode);
        out.add("user", userJson(user));
        return Reply.json(out);
    }

    private static JsonObject userJson(Seed.User u) {
        JsonObject o = new JsonObject();
        o.addProperty("user_guid", u.guid);
        o.addProperty("user_name", u.name);
        o.addProperty("role", u.role);
        return o;
    }

    /**
     * List of WarehouseDto. WarehouseActivity sends mode=production in production mode and no mode
     * otherwise: production units answer the first, ordinary warehouses the second.
     */
    private static MockResponse warehouses(Exchange ex) {
        ex.requireUser();
        String mode = ex.query("mode");
        boolean production = mode != null && mode.trim().equalsIgnoreCase("production");
        JsonArray out = new JsonArray();
        for (Seed.Warehouse w : ex.state.seed.warehouses) {
            if (w.production != production) continue;
            JsonObject o = new JsonObject();
            o.addProperty("warehouse_guid", w.guid);
            o.addProperty("warehouse_name", w.name);
            o.addProperty("addressed", !"none".equals(w.addressMode));
            o.addProperty("address_mode", w.addressMode);
            o.addProperty("unit_name", w.unitName);
            o.addProperty("ordinal_receipt", w.ordinalReceipt);
            o.addProperty("ordinal_shipment", w.ordinalShipment);
            out.add(o);
        }
        return Reply.json(out);
    }

    /** StorageAreasResponse {areas: [{area_guid, area_name}]} of one warehouse. */
    private static MockResponse storageAreas(Exchange ex) {
        ex.requireUser();
        Seed.Warehouse w = ex.state.warehouse(ex.requireQuery("warehouse"));
        if (w == null) throw Reply.refuse(404, "invalid_warehouse");
        JsonArray areas = new JsonArray();
        for (Seed.StorageArea a : ex.state.seed.storageAreas) {
            if (!ServerState.same(a.warehouse, w.guid)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("area_guid", a.guid);
            o.addProperty("area_name", a.name);
            areas.add(o);
        }
        JsonObject out = new JsonObject();
        out.add("areas", areas);
        return Reply.json(out);
    }

    /**
     * ObjectTypeDto {guid, kind, type, name} of any known guid. type is the 1C type name that
     * scan/ApiCallback routes on; kind is "document" or "catalog".
     */
    private static MockResponse objectType(Exchange ex) {
        ex.requireUser();
        String guid = ex.requireQuery("guid");
        ServerState st = ex.state;

        Seed.Document d = st.anyDoc(guid);
        if (d != null) {
            String name = d.date.isEmpty() ? d.number : d.number + " · " + d.date;
            return objectTypeJson(d.guid, d.type, name);
        }
        Seed.Warehouse w = st.warehouse(guid);
        if (w != null) return objectTypeJson(w.guid, "Справочник.Склады", w.name);
        Seed.User u = st.user(guid);
        if (u != null) return objectTypeJson(u.guid, "Справочник.Пользователи", u.name);
        Seed.Nomenclature n = st.nomenclature(guid);
        if (n != null) return objectTypeJson(n.guid, "Справочник.Номенклатура", n.name);
        Seed.Series sr = st.series(guid);
        if (sr != null) return objectTypeJson(sr.guid, "Справочник.СерииНоменклатуры", sr.number);
        Seed.Cell c = st.cell(guid);
        if (c != null) return objectTypeJson(c.guid, "Справочник.СкладскиеЯчейки", c.name);
        Seed.StorageArea a = st.storageArea(guid);
        if (a != null) return objectTypeJson(a.guid, "Справочник.СкладскиеПомещения", a.name);
        throw Reply.refuse(404, "object_not_found");
    }

    private static MockResponse objectTypeJson(String guid, String type, String name) {
        JsonObject o = new JsonObject();
        o.addProperty("guid", guid);
        o.addProperty("kind", type.startsWith("Документ.") ? "document" : "catalog");
        o.addProperty("type", type);
        o.addProperty("name", name);
        return Reply.json(o);
    }
}
