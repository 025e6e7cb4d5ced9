// Stand-in for the maker's nomenclature sync server (the app's fixed https://sync-server.example:8083,
// pointed here by -Dtsd.service.origin). It offers one reference file per base id: built from the data
// file (nomenclature with barcodes, series and stock) for the admin QR's base when the server starts,
// and kept in the state as published (text, sha256, build time). /license/nomenclature/version?base=
// answers its manifest (sha256, size_bytes, base, built_at, warehouse, items_count, updated_at), and
// /download?base= its text; a base without a file is 404.
package com.renvotro.tsd.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Locale;

import okhttp3.mockwebserver.MockResponse;

public final class SyncRoutes {

    private SyncRoutes() {}

    static void register(WarehouseServer s) {
        publish(s.state(), s.state().seed.provisioning.base, build(s.state(), s.state().seed.provisioning.base));
        s.open("GET", "/license/nomenclature/version", ex -> {
            ServerState.ReferenceFile f = file(ex);
            JsonObject root = JsonParser.parseString(f.text).getAsJsonObject();
            JsonObject o = new JsonObject();
            o.addProperty("sha256", f.sha256);
            o.addProperty("size_bytes", f.size);
            o.addProperty("base", Exchange.str(root, "base"));
            o.addProperty("built_at", f.builtAt);
            o.addProperty("warehouse", Exchange.str(root, "warehouse"));
            o.addProperty("items_count", root.getAsJsonArray("items").size());
            o.addProperty("updated_at", f.builtAt);
            return Reply.json(o);
        });
        s.open("GET", "/license/nomenclature/download", ex -> new MockResponse()
                .setHeader("Content-Type", "application/json; charset=utf-8").setBody(file(ex).text));
    }

    private static ServerState.ReferenceFile file(Exchange ex) {
        String base = ex.query("base");
        ServerState.ReferenceFile f = ex.state.referenceFiles.get(base == null ? "" : base.trim().toLowerCase(Locale.ROOT));
        if (f == null) throw Reply.refuse(404, "no_file");
        return f;
    }

    /** Offers the text as the base's reference file; its manifest names the text's size and sha256. */
    public static void publish(ServerState st, String base, String text) {
        ServerState.ReferenceFile f = new ServerState.ReferenceFile();
        f.text = text;
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        f.size = bytes.length;
        f.sha256 = sha256(bytes);
        f.builtAt = LocalDateTime.now().withNano(0).toString();
        st.referenceFiles.put(base.trim().toLowerCase(Locale.ROOT), f);
    }

    /** The reference file (schema 1) of the data: every nomenclature with its barcodes, series and stock. */
    public static String build(ServerState st, String base) {
        JsonObject root = new JsonObject();
        root.addProperty("schema_version", 1);
        root.addProperty("built_at", LocalDateTime.now().withNano(0).toString());
        root.addProperty("base", base);
        root.addProperty("warehouse", "");
        JsonArray items = new JsonArray();
        for (Seed.Nomenclature n : st.seed.nomenclature) {
            JsonObject o = LookupRoutes.nomenclatureJson(n, "");
            o.addProperty("series_number_required", n.seriesNumberRequired);
            o.addProperty("stock", stock(st, n.guid, null));
            JsonArray barcodes = new JsonArray();
            for (String b : n.barcodes) barcodes.add(b);
            o.add("barcodes", barcodes);
            JsonArray series = new JsonArray();
            for (Seed.Series s : st.seed.series) {
                if (!ServerState.same(s.nomenclature, n.guid)) continue;
                JsonObject so = new JsonObject();
                so.addProperty("series_guid", s.guid);
                so.addProperty("series_number", s.number);
                so.addProperty("series_expiration", s.expiration);
                so.addProperty("production_date", "");
                so.addProperty("stock", stock(st, n.guid, s.guid));
                series.add(so);
            }
            o.add("series_list", series);
            o.add("characteristics", new JsonArray());
            items.add(o);
        }
        root.add("items", items);
        return Reply.GSON.toJson(root);
    }

    private static double stock(ServerState st, String nomenclature, String series) {
        double sum = 0;
        for (List<Seed.Line> lines : st.stock.values()) {
            for (Seed.Line l : lines) {
                if (ServerState.same(l.nomenclature, nomenclature) && (series == null || ServerState.same(l.series, series))) sum += l.quantity;
            }
        }
        return sum;
    }

    static String sha256(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
