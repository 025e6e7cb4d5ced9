// Stand-in for the warehouse server: the look-ups the scanning screens share. nomenclature (by
// barcode or code), nomenclature_guid, series (one by guid or number, or all matches with all=1) and
// POST series (a new series of a nomenclature), answered from and added to the state.
package com.renvotro.tsd.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.UUID;

import okhttp3.mockwebserver.MockResponse;

final class LookupRoutes {

    private LookupRoutes() {}

    static void register(WarehouseServer s) {
        s.api("GET", "/nomenclature", LookupRoutes::nomenclatureByBarcode);
        s.api("GET", "/nomenclature_guid", LookupRoutes::nomenclatureByGuid);
        s.api("GET", "/series", LookupRoutes::series);
        s.api("POST", "/series", LookupRoutes::createSeries);
    }

    /** barcode= one of its barcodes or its code -> NomenclatureDto; 404 "nomenclature_not_found". */
    private static MockResponse nomenclatureByBarcode(Exchange ex) {
        ex.requireUser();
        String barcode = ex.requireQuery("barcode");
        for (Seed.Nomenclature n : ex.state.seed.nomenclature) {
            if (n.code.equals(barcode) || n.barcodes.contains(barcode)) return Reply.json(nomenclatureJson(n, barcode));
        }
        throw Reply.refuse(404, "nomenclature_not_found");
    }

    private static MockResponse nomenclatureByGuid(Exchange ex) {
        ex.requireUser();
        Seed.Nomenclature n = ex.state.nomenclature(ex.requireQuery("guid"));
        if (n == null) throw Reply.refuse(404, "nomenclature_not_found");
        return Reply.json(nomenclatureJson(n, n.barcodes.isEmpty() ? "" : n.barcodes.get(0)));
    }

    static JsonObject nomenclatureJson(Seed.Nomenclature n, String barcode) {
        JsonObject o = new JsonObject();
        o.addProperty("nomenclature_guid", n.guid);
        o.addProperty("nomenclature_code", n.code);
        o.addProperty("nomenclature_name", n.name);
        o.addProperty("nomenclature_full_name", n.fullName);
        o.addProperty("article", n.article);
        o.addProperty("series", n.series);
        o.addProperty("series_expiration_required", n.seriesExpirationRequired);
        o.addProperty("characteristic_guid", "");
        o.addProperty("characteristic", "");
        o.addProperty("package", n.packageName);
        o.addProperty("barcode", barcode);
        return o;
    }

    /**
     * barcode= a series guid or number. With all=1 -> {"matches": [SeriesDto…]} (every series with
     * that guid or number, possibly none). Otherwise -> one SeriesDto, of nomenclature= when given
     * (a number of another nomenclature is answered as it is; the app tells it apart); 404
     * "series_not_found" when there is none.
     */
    private static MockResponse series(Exchange ex) {
        ex.requireUser();
        String code = ex.requireQuery("barcode");
        String nomenclature = ex.query("nomenclature");
        if (ex.query("all") != null) {
            JsonArray matches = new JsonArray();
            for (Seed.Series s : ex.state.seed.series) {
                if (ServerState.same(s.guid, code) || s.number.equalsIgnoreCase(code)) matches.add(seriesJson(ex.state, s));
            }
            JsonObject out = new JsonObject();
            out.add("matches", matches);
            return Reply.json(out);
        }
        Seed.Series found = ex.state.series(code);
        if (found == null && nomenclature != null && !nomenclature.isEmpty()) found = byNumber(ex.state, code, nomenclature);
        if (found == null) found = byNumber(ex.state, code, null);
        if (found == null) throw Reply.refuse(404, "series_not_found");
        return Reply.json(seriesJson(ex.state, found));
    }

    private static Seed.Series byNumber(ServerState st, String number, String nomenclature) {
        for (Seed.Series s : st.seed.series) {
            if (s.number.equalsIgnoreCase(number) && (nomenclature == null || ServerState.same(s.nomenclature, nomenclature))) return s;
        }
        return null;
    }

    static JsonObject seriesJson(ServerState st, Seed.Series s) {
        Seed.Nomenclature n = st.nomenclature(s.nomenclature);
        JsonObject o = new JsonObject();
        o.addProperty("series_guid", s.guid);
        o.addProperty("series_number", s.number);
        o.addProperty("series_expiration", s.expiration);
        o.addProperty("nomenclature_guid", s.nomenclature);
        o.addProperty("nomenclature_name", n == null ? "" : n.name);
        o.addProperty("nomenclature_full_name", n == null ? "" : n.fullName);
        o.addProperty("characteristic_guid", "");
        o.addProperty("characteristic", "");
        o.addProperty("article", n == null ? "" : n.article);
        return o;
    }

    /** CreateSeriesRequest {nomenclature_guid, series_number, series_expiration} -> SeriesRefDto; an existing series is reused. */
    private static MockResponse createSeries(Exchange ex) {
        ex.requireUser();
        JsonObject body = ex.json();
        String nomenclature = Exchange.str(body, "nomenclature_guid").trim();
        String number = Exchange.str(body, "series_number").trim();
        if (ex.state.nomenclature(nomenclature) == null) throw Reply.refuse(404, "nomenclature_not_found");
        String expiration = Exchange.str(body, "series_expiration").trim();
        if (number.isEmpty() && expiration.isEmpty()) throw Reply.refuse(400, "series_number_required");
        Seed.Series made = findOrMakeSeries(ex.state, nomenclature, number, expiration);
        JsonObject o = new JsonObject();
        o.addProperty("series_guid", made.guid);
        o.addProperty("series_number", made.number);
        o.addProperty("series_expiration", made.expiration);
        o.addProperty("production_date", "");
        return Reply.json(o);
    }

    /** The series of a nomenclature with this number (without a number: with this expiration); made when there is none. */
    static Seed.Series findOrMakeSeries(ServerState st, String nomenclature, String number, String expiration) {
        Seed.Series made = null;
        for (Seed.Series s : st.seed.series) {
            if (!ServerState.same(s.nomenclature, nomenclature)) continue;
            if (number.isEmpty() ? s.number.isEmpty() && s.expiration.equals(expiration) : s.number.equalsIgnoreCase(number)) made = s;
        }
        if (made == null) {
            made = new Seed.Series();
            made.guid = UUID.randomUUID().toString();
            made.nomenclature = nomenclature;
            made.number = number;
            made.expiration = expiration;
            st.seed.series.add(made);
        }
        return made;
    }
}
