/*
 * Reduces a status response's HTTP code and body to one of a fixed set of state strings, which
 * LicenseTask maps to stored license outcomes.
 */
package app.license

/**
 * Parsing logic for the license refresh endpoint
 * (`POST /license/license/status`)
 */
object LicenseStatusParser {
    val statePattern = Regex("\"state\"\\s*:\\s*\"([^\"]*)\"")

    fun parseStatus(httpCode: Int, body: String?): String {
        when (httpCode) {
            403 -> return "access_denied"
            200 -> {
                val bodyText = body ?: ""
                // Only the first "state" string field is read. For example, a 200 response with
                // {"state":"suspended"}, or with no state field, gives "unavailable", as does any
                // code other than 200 or 403.
                val state = statePattern.find(bodyText)?.groupValues?.getOrNull(1)
                if (state != null) {
                    when (state) {
                        "active", "expired", "not_activated", "revoked" -> return state
                        else -> return "unavailable"
                    }
                } else {
                    return "unavailable"
                }
            }
            else -> return "unavailable"
        }
    }
}
