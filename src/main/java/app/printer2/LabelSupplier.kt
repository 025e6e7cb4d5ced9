/*
 * Renders anew on each call: buildLoginLabel lays out data, and encodeLabel encodes it for the
 * given size and mode.
 */
package app.printer2

/** User login label (login QR, name, role, base).
 *  Index 0 writes TSPL text, 1 uses [encodeOps], any other index [encodeZpl]. */
class LabelSupplier(val data: LoginLabelData, val mode: Int) : (LabelSize) -> ByteArray {
    override fun invoke(size: LabelSize): ByteArray = encodeLabel(buildLoginLabel(data), size, mode)
}
