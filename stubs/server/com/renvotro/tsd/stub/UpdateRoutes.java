// Stand-in for the maker's update server (the app's fixed https://updates.example:8083, pointed here by
// -Dtsd.service.origin): GET /license/app/version answers the published manifest (the data file's
// "update", 404 when none), with sha256 and size_bytes worked out from its package file in stubs/update/
// unless the data gives them; GET /license/app/download/<apk_file> serves that file.
package com.renvotro.tsd.stub;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

final class UpdateRoutes {

    static final String FILES = "stubs/update";

    private UpdateRoutes() {}

    static void register(WarehouseServer s) {
        s.open("GET", "/license/app/version", UpdateRoutes::manifest);
        s.open("GET", "/license/app/download/*", ex -> {
            JsonObject update = ex.state.seed.update;
            if (update == null || !Exchange.str(update, "apk_file").equals(ex.lastSegment())) throw Reply.refuse(404, "no_file");
            return new MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
                    .setBody(new Buffer().write(read(ex.lastSegment())));
        });
    }

    private static MockResponse manifest(Exchange ex) {
        if (ex.state.seed.update == null) throw Reply.refuse(404, "no_update");
        JsonObject m = ex.state.seed.update.deepCopy();
        byte[] apk = read(Exchange.str(m, "apk_file"));
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) hex.append(String.format("%02x", b));
            if (!m.has("sha256")) m.addProperty("sha256", hex.toString());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        if (!m.has("size_bytes")) m.addProperty("size_bytes", apk.length);
        return Reply.json(m);
    }

    private static byte[] read(String name) {
        Path file = Paths.get(FILES, name);
        try {
            return Files.readAllBytes(file);
        } catch (IOException e) {
            throw Reply.refuse(404, "no_file");
        }
    }
}
