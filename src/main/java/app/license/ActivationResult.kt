/*
 * Outcome of one activation attempt: success flag, license file, license details and error code.
 */
package app.license

data class ActivationResult(val ok: Boolean, val licenseFile: String = "", val info: LicenseInfo? = null, val error: String = "") {
    override fun toString(): String = "Result(ok=$ok, licenseFile=$licenseFile, info=$info, error=$error)"
}
