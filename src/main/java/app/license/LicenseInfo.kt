/*
 * Immutable details of one license, carried in ActivationResult.info; toString prints every field
 * in declaration order.
 */
package app.license

data class LicenseInfo(val licenseKey: String, val company: String, val maxDevices: Int, val deviceId: String, val issuedAtMs: Long, val expiresAtMs: Long, val refreshAfterMs: Long, val graceDays: Int) {
    override fun toString(): String = "Info(licenseKey=" + licenseKey + ", company=" + company + ", maxDevices=" + maxDevices + ", deviceId=" + deviceId + ", issuedAtMs=" + issuedAtMs + ", expiresAtMs=" + expiresAtMs + ", refreshAfterMs=" + refreshAfterMs + ", graceDays=" + graceDays + ")"
}
