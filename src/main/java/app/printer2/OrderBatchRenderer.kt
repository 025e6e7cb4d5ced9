/*
 * Renders one place label per order and joins them, in list order, into one byte stream that the
 * printer receives back to back. Mode 0 writes TSPL directly: the order number, optional date and
 * partner are centered from the top using a running y, then a QR of the order GUID and the large
 * place count. Other modes build ops per order with buildPlaceOps and encode them with encodeOps
 * or encodeZpl. An empty list yields an empty array.
 */
package app.printer2

import java.io.ByteArrayOutputStream

/** Place labels for a batch of orders, written one after another.
 *  Index 0 writes TSPL text, 1 uses [encodeOps], any other index [encodeZpl]. */
class OrderBatchRenderer(
    val orders: List<PlaceLabelData>,
    val mode: Int,
) : (LabelSize) -> ByteArray {
    override fun invoke(size: LabelSize): ByteArray = when (mode) {
        0 -> {
            // Lines are centered on a 464-dot width
            val LABEL_W = 464
            // Assumed dot widths per character, used for centering: 12 at scale 1, 24 at double
            // size, 48 at quadruple size.
            val FONT_W = 12
            val FONT_W_BIG = 24; val CHAR_H_BIG = 44
            val FONT_W_NUM = 48
            val MAX_CHARS = 18

            val out = ByteArrayOutputStream()
            for (d in orders) {
                val tspl = run {
                    val sb = StringBuilder()
                    sb.append("SIZE ").append(size.describe()).append("\r\n")
                    sb.append("GAP 2 mm,0\r\n"); sb.append("DIRECTION 1\r\n")
                    sb.append("CLS\r\n"); sb.append("CODEPAGE 1251\r\n")

                    // blockY is the running top; each printed line advances it, so a missing date
                    // or partner pulls later header text up.
                    var blockY = 12
                    for (line in TsplBuilder.wrapText(MAX_CHARS, 2, "№" + d.orderNumber)) {
                        // Centering example: "№123" has 4 chars, giving (464 - 4*24)/2 = 184; an
                        // over-long line clamps to 0 instead of going negative.
                        val x = ((LABEL_W - line.length * FONT_W_BIG) / 2).coerceAtLeast(0)
                        TsplBuilder.appendText(sb, size, x, blockY, "2", 2, 2, line.length, line.replace("\"", "'"))
                        blockY += CHAR_H_BIG
                    }

                    if (d.orderDate.isNotEmpty()) {
                        val date = "от " + d.orderDate
                        val x = ((LABEL_W - date.length * FONT_W) / 2).coerceAtLeast(0)
                        TsplBuilder.appendText(sb, size, x, blockY, "2", 1, 1, date.length, date.replace("\"", "'"))
                        blockY += 22
                    }

                    val partner = d.partner
                    if (partner.isNotEmpty()) {
                        for (line in TsplBuilder.wrapText(MAX_CHARS, 2, partner)) {
                            val x = ((LABEL_W - line.length * FONT_W_BIG) / 2).coerceAtLeast(0)
                            TsplBuilder.appendText(sb, size, x, blockY, "2", 2, 2, line.length, line.replace("\"", "'"))
                            blockY += CHAR_H_BIG
                        }
                    }
                    // The QR and the place number use fixed positions that do not depend on
                    // blockY.
                    val squareTop = 170

                    if (d.orderGuid.isNotEmpty()) {
                        TsplBuilder.appendQrCode(sb, size, 16, squareTop, 4, "order:" + d.orderGuid)
                    }

                    // Place number in 4x size, right-aligned at 400 and kept right of the QR
                    val placeText = "${d.placeNumber}/${d.totalPlaces}"
                    run {
                        val mul = 4
                        // Right edge at 400: "2/10" gives 400 - 4*48 = 208, while "12/100" gives
                        // 112 and is raised to 170, so x never falls below 170.
                        val x = (400 - placeText.length * FONT_W_NUM).coerceAtLeast(squareTop)
                        val y = 205
                        TsplBuilder.appendText(sb, size, x, y, "2", mul, mul, placeText.length, placeText.replace("\"", "'"))
                    }

                    sb.append("PRINT 1,1\r\n")

                    sb.toString()
                }.toByteArray(TsplBuilder.CHARSET)
                out.write(tspl)
            }
            out.toByteArray()
        }
        1 -> {
            val out = ByteArrayOutputStream()
            for (d in orders) {
                out.write(encodeOps(buildPlaceOps(d), size))
            }
            out.toByteArray()
        }
        else -> {
            val out = ByteArrayOutputStream()
            for (d in orders) {
                out.write(encodeZpl(buildPlaceOps(d), size))
            }
            out.toByteArray()
        }
    }
}
