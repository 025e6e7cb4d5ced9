// Stand-in for the warehouse server: its whole state, in memory. Loaded from stubs/server-data.json
// (or the file named by -Dtsd.stub.data), plus the device and user sessions it has issued and what
// the proxy's HTTP paths have received. Routes read and change it under one lock (the dispatcher's).
package com.renvotro.tsd.stub;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class ServerState {

    public static final String DATA_PROPERTY = "tsd.stub.data";
    public static final String DEFAULT_DATA = "stubs/server-data.json";

    static final Gson SEED_GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();

    public final Seed seed;

    /** A user logged in on a device. */
    public static final class UserSession {
        public final String token;
        public final String deviceId;
        public final Seed.User user;

        UserSession(String token, String deviceId, Seed.User user) {
            this.token = token;
            this.deviceId = deviceId;
            this.user = user;
        }
    }

    private final Map<String, String> deviceByToken = new HashMap<>();
    private final Map<String, String> tokenByDevice = new HashMap<>();
    private final Map<String, UserSession> userByToken = new HashMap<>();
    private final Map<String, String> userTokenByDevice = new HashMap<>();

    /** Last /receipt_progress body per order guid (lower case). */
    public final Map<String, JsonObject> receiptProgress = new LinkedHashMap<>();
    /** /receipt_complete bodies in arrival order. */
    public final List<JsonObject> receiptCompleted = new ArrayList<>();
    /** Last /inventory_progress body per "warehouse|document_guid" (lower case). */
    public final Map<String, JsonObject> inventoryProgress = new LinkedHashMap<>();
    /** /inventory_complete bodies in arrival order. */
    public final List<JsonObject> inventoryCompleted = new ArrayList<>();
    /** Requests to the licence server stand-in (LicenseRoutes), in order. */
    public final List<JsonObject> licenseRequests = new ArrayList<>();

    /** Boxes: those of the packing lists (order set) and the packs that pack_aggregate made (order ""). */
    public final List<Box> boxes = new ArrayList<>();
    /** Receipts that POST receipt and receipt_pack have made: {receipt_guid, receipt_number, order_guid, items}. */
    public final List<JsonObject> receipts = new ArrayList<>();
    /** Stock by warehouse guid (lower case): one line (nomenclature, characteristic, series, quantity) per kind received. */
    public final Map<String, List<Seed.Line>> stock = new LinkedHashMap<>();
    /** Nomenclature reference files that the sync server stand-in offers, by base id (lower case). */
    public final Map<String, ReferenceFile> referenceFiles = new LinkedHashMap<>();

    /** A published reference file: its text, and the size and sha256 its manifest names. */
    public static final class ReferenceFile {
        public String text = "";
        public long size;
        public String sha256 = "";
        public String builtAt = "";
    }

    /** Shipments that POST assembly has made. */
    public int shipments;
    /** Transfers (warehouse and cell), resortings and inventories made so far: their numbers. */
    public int transfers, resortings, inventories;

    /** A box or pack; its items are lines (nomenclature, characteristic, series, quantity). */
    public static final class Box {
        public String guid = "";
        public String code = "";
        public int number;
        public String order = "";
        public String warehouse = "";
        public boolean closed;
        /** Put into a cell by POST placement with its box_guid. */
        public boolean placed;
        public final List<Seed.Line> items = new ArrayList<>();
    }

    public ServerState(Seed seed) {
        this.seed = seed;
    }

    /** Reads the data file: -Dtsd.stub.data, else stubs/server-data.json under the working directory. */
    public static ServerState load() throws IOException {
        Path path = Paths.get(System.getProperty(DATA_PROPERTY, DEFAULT_DATA));
        String text = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        Seed seed = SEED_GSON.fromJson(text, Seed.class);
        if (seed == null) throw new IOException("empty data file " + path.toAbsolutePath());
        return new ServerState(seed);
    }

    // ---- sessions ----

    /** A new device token; the device's previous token stops working. */
    public String registerDevice(String deviceId) {
        String old = tokenByDevice.remove(deviceId);
        if (old != null) deviceByToken.remove(old);
        String token = newToken();
        deviceByToken.put(token, deviceId);
        tokenByDevice.put(deviceId, token);
        return token;
    }

    /** The device id for a live device token, or null. */
    public String deviceForToken(String token) {
        return token == null ? null : deviceByToken.get(token);
    }

    /** A new user token for this device; the device's previous user session ends. */
    public UserSession login(String deviceId, Seed.User user) {
        String old = userTokenByDevice.remove(deviceId);
        if (old != null) userByToken.remove(old);
        UserSession session = new UserSession(newToken(), deviceId, user);
        userByToken.put(session.token, session);
        userTokenByDevice.put(deviceId, session.token);
        return session;
    }

    public UserSession userForToken(String token) {
        return token == null ? null : userByToken.get(token);
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    // ---- look-ups (guids compare ignoring case, as the app does) ----

    public static boolean same(String a, String b) {
        return a != null && b != null && a.equalsIgnoreCase(b);
    }

    public Seed.Warehouse warehouse(String guid) {
        for (Seed.Warehouse w : seed.warehouses) if (same(w.guid, guid)) return w;
        return null;
    }

    public Seed.User user(String guid) {
        for (Seed.User u : seed.users) if (same(u.guid, guid)) return u;
        return null;
    }

    public Seed.StorageArea storageArea(String guid) {
        for (Seed.StorageArea a : seed.storageAreas) if (same(a.guid, guid)) return a;
        return null;
    }

    public Seed.Nomenclature nomenclature(String guid) {
        for (Seed.Nomenclature n : seed.nomenclature) if (same(n.guid, guid)) return n;
        return null;
    }

    public Seed.Series series(String guid) {
        for (Seed.Series s : seed.series) if (same(s.guid, guid)) return s;
        return null;
    }

    public Seed.Cell cell(String guid) {
        for (Seed.Cell c : seed.cells) if (same(c.guid, guid)) return c;
        return null;
    }

    /** The documents of one list (e.g. "purchase_orders"); a missing list reads as empty. */
    public List<Seed.Document> docs(String list) {
        List<Seed.Document> docs = seed.documents.get(list);
        return docs == null ? Collections.emptyList() : docs;
    }

    public Seed.Document doc(String list, String guid) {
        for (Seed.Document d : docs(list)) if (same(d.guid, guid)) return d;
        return null;
    }

    /** A document of any list. */
    public Seed.Document anyDoc(String guid) {
        for (List<Seed.Document> list : seed.documents.values())
            for (Seed.Document d : list) if (same(d.guid, guid)) return d;
        return null;
    }

    /** The stock line of an item (series "" = none) in a cell ("" = not placed) of a warehouse; made at 0 when absent. */
    public Seed.Line stockLine(String warehouse, String nomenclature, String series, String cell) {
        return TransferRoutes.line(TransferRoutes.stock(this, warehouse), nomenclature, "", series, cell);
    }

    // ---- small helpers for building answers ----

    public String warehouseName(String guid) {
        Seed.Warehouse w = warehouse(guid);
        return w == null ? "" : w.name;
    }

    public String userName(String guid) {
        Seed.User u = user(guid);
        return u == null ? "" : u.name;
    }

    public static double plannedTotal(Seed.Document d) {
        double sum = 0;
        for (Seed.Line l : d.lines) sum += l.quantity;
        return sum;
    }

    public static double doneTotal(Seed.Document d) {
        double sum = 0;
        for (Seed.Line l : d.lines) sum += l.done;
        return sum;
    }

    /** Lines with anything done on them. */
    public static int donePositions(Seed.Document d) {
        int n = 0;
        for (Seed.Line l : d.lines) if (l.done > 0) n++;
        return n;
    }
}
