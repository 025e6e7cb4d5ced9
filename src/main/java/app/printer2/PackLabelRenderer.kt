/*
 * Builds a single pack label for one box. Mode 0 writes TSPL with a QR of "pack:" plus the box
 * GUID at top-left. Up to three wrapped name lines and the assembled quantity go to its right at x
 * 186, and the box code goes under the QR. Other modes build ops with buildAssemblyOps and encode
 * them with encodeOps or encodeZpl.
 */
package app.printer2

/** Pack label: QR with the box GUID, name, assembled quantity and box code.
 *  Index 0 writes TSPL text, 1 uses [encodeOps], any other index [encodeZpl]. */
class PackLabelRenderer(
    val data: PackLabelData,
    val mode: Int,
) : (LabelSize) -> ByteArray {
    override fun invoke(size: LabelSize): ByteArray = when (mode) {
        0 -> {
            val CHAR_H1 = 14

            val sb = StringBuilder()
            sb.append("SIZE ").append(size.describe()).append("\r\n")
            sb.append("GAP 2 mm,0\r\n")
            sb.append("DIRECTION 1\r\n")
            sb.append("CLS\r\n")
            sb.append("CODEPAGE 1251\r\n")

            // QR left, name right of it
            if (data.boxGuid.isNotEmpty()) {
                TsplBuilder.appendQrCode(sb, size, 16, 16, 5, "pack:${data.boxGuid}")
            }
            val descLines = TsplBuilder.wrapText(34, 3, data.nomenclatureName)
            var nameY = 16
            for (line in descLines) {
                // Empty wrapped lines are skipped without advancing nameY, so three lines land at
                // y 16, 30 and 44.
                if (line.isEmpty()) continue
                TsplBuilder.appendText(sb, size, 186, nameY, "1", 1, 1, line.length, line.replace("\"", "'"))
                nameY += CHAR_H1
            }
            val qtyLine = "Сборка: ${TsplBuilder.formatNumber(data.quantityTotal)} шт"
            // The quantity line sits at a fixed y of 100, whatever the number of name lines.
            TsplBuilder.appendText(sb, size, 186, 100, "2", 1, 1, qtyLine.length, qtyLine.replace("\"", "'"))
            if (data.boxCode.isNotEmpty()) {
                TsplBuilder.appendText(sb, size, 16, 186, "1", 1, 1, data.boxCode.length, data.boxCode.replace("\"", "'"))
            }

            sb.append("PRINT 1,1\r\n")
            sb.toString().toByteArray(TsplBuilder.CHARSET)
        }
        1 -> {
            encodeOps(buildAssemblyOps(data), size)
        }
        else -> {
            encodeZpl(buildAssemblyOps(data), size)
        }
    }
}
