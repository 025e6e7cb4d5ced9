/*
 * Renders anew on each call: buildOrderLabel lays out data, and encodeLabel encodes it for the
 * given size and mode.
 */
package app.printer2

/** Box label of the packing list (order, client, items, box QR).
 *  Index 0 writes TSPL text, 1 uses [encodeOps], any other index [encodeZpl]. */
class LabelPart(val data: BoxLabelData, val mode: Int) : (LabelSize) -> ByteArray {
    override fun invoke(size: LabelSize): ByteArray = encodeLabel(buildOrderLabel(data), size, mode)
}
