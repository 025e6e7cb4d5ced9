// Stand-in for the maker's licence server (the app's fixed addresses https://licensing.example:8083 and
// https://license.example:8083, pointed here by -Dtsd.service.origin). It knows no licence, so it always
// refuses, with the errors the app maps: activation "bad_activation_code" (blank code) or "unknown_license",
// deactivation "not_activated", status {"state": "not_activated"}. Every request is kept in the state.
package com.renvotro.tsd.stub;

import com.google.gson.JsonObject;

import okhttp3.mockwebserver.MockResponse;

final class LicenseRoutes {

    private LicenseRoutes() {}

    static void register(WarehouseServer s) {
        s.open("POST", "/license/license/activate", LicenseRoutes::activate);
        s.open("POST", "/license/license/deactivate", ex -> refused(ex, 404, "not_activated"));
        s.open("POST", "/license/license/status", ex -> {
            ex.state.licenseRequests.add(ex.json());
            JsonObject body = new JsonObject();
            body.addProperty("state", "not_activated");
            return Reply.json(body);
        });
    }

    /** {license_key, activation_code, device_id} */
    private static MockResponse activate(Exchange ex) {
        String code = Exchange.str(ex.json(), "activation_code");
        return refused(ex, 404, code.trim().isEmpty() ? "bad_activation_code" : "unknown_license");
    }

    private static MockResponse refused(Exchange ex, int status, String error) {
        ex.state.licenseRequests.add(ex.json());
        return Reply.error(status, error);
    }
}
