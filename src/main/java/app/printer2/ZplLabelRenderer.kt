/*
 * Renders a nomenclature label and repeats it count times in one byte array. Mode 0 writes TSPL
 * text. Small sizes get a QR and the article lines from layoutArticle, while larger sizes get a
 * QR, the wrapped name, a double-size article and optional serial, production and expiry lines
 * stacked with a running y. Other modes choose simple or product ops by size and encode them with
 * encodeOps. A count of zero or less gives one copy.
 */
package app.printer2

import java.io.ByteArrayOutputStream

/** Nomenclature label. Index 0 writes TSPL text, any other index encodes label ops;
 *  the result is repeated [count] times. */
class ZplLabelRenderer(
    val data: LabelData,
    val count: Int,
    val mode: Int,
) : (LabelSize) -> ByteArray {
    override fun invoke(size: LabelSize): ByteArray {
        val one = when (mode) {
            0 -> {
                val sb = StringBuilder()
                // Small sizes always declare the LabelSize.SMALL dimensions instead of the passed
                // size's own.
                sb.append("SIZE ").append(if (size.isSmall()) LabelSize.SMALL.describe() else size.describe()).append("\r\n")
                sb.append("GAP 2 mm,0\r\n")
                sb.append("DIRECTION 1\r\n")
                sb.append("CLS\r\n")
                sb.append("CODEPAGE 1251\r\n")

                // The payload is built from both GUIDs; when it is empty, neither layout draws a
                // QR.
                val qr = TsplBuilder.buildNomenclaturePayload(data.nomenclatureGuid, data.seriesGuid)

                if (size.isSmall()) {
                    // Small label: QR at 8,8 and the article lines at x=164
                    if (qr.isNotEmpty()) {
                        // The small layout writes the QRCODE and TEXT commands directly instead of
                        // going through appendQrCode and appendText.
                        sb.append("QRCODE 8,8,L,4,A,0,M2,S3,\"").append(qr).append("\"\r\n")
                    }
                    for ((py, txt) in TsplBuilder.layoutArticle(data.article)) {
                        sb.append("TEXT 164,").append(py).append(",\"2\",0,1,1,\"").append(TsplBuilder.escapeQuotes(txt)).append("\"\r\n")
                    }
                } else {
                val CHAR_H2 = 20

                // QR at top-left
                if (qr.isNotEmpty()) {
                    TsplBuilder.appendQrCode(sb, size, 16, 16, 5, qr)
                }

                // Name to the right of the QR
                var ny = 16
                // Up to 9 lines of 17 characters each, placed 20 dots apart from y 16.
                for (line in TsplBuilder.wrapText(17, 9, data.nomenclatureName)) {
                    TsplBuilder.appendText(sb, size, 210, ny, "2", 1, 1, line.length, line.replace("\"", "'"))
                    ny += CHAR_H2
                }

                // Article in double size; the lower fields start below it
                val articleY = 206
                var ly = articleY
                if (data.article.isNotEmpty()) {
                    TsplBuilder.appendText(sb, size, 16, articleY, "2", 2, 2, data.article.length, data.article.replace("\"", "'"))
                    // Double-size text is treated as 44 dots tall, so the next field starts at
                    // 250; without an article it starts at 206.
                    ly = articleY + 44
                }

                // Serial number, production date and expiry date
                if (data.seriesNumber.isNotEmpty()) {
                    val serialLine = "SN: " + data.seriesNumber
                    TsplBuilder.appendText(sb, size, 16, ly, "2", 1, 1, serialLine.length, TsplBuilder.escapeQuotes(serialLine))
                    ly += CHAR_H2 + 4
                }
                if (data.productionDate.isNotEmpty()) {
                    val prodLine = "Произведено: " + data.productionDate
                    TsplBuilder.appendText(sb, size, 16, ly, "2", 1, 1, prodLine.length, TsplBuilder.escapeQuotes(prodLine))
                    ly += CHAR_H2 + 4
                }
                if (data.seriesExpiration.isNotEmpty()) {
                    // Expiry is pushed down to at least y 292. After the article and serial, ly is
                    // 274 and moves to 292; with all three fields above, ly is 298 and stays
                    // there.
                    ly = maxOf(292, ly)
                    val expireLine = "Годен до: " + data.seriesExpiration
                    TsplBuilder.appendText(sb, size, 16, ly, "2", 1, 1, expireLine.length, TsplBuilder.escapeQuotes(expireLine))
                }

                }

                sb.append("PRINT 1,1\r\n")

                sb.toString()
            }
            else -> {
                val ops = if (size.isSmall()) buildSimpleOps(data) else buildProductOps(data, 16, true, false)
                val bytes = encodeOps(ops, size)
                // This branch returns its own bytes, so the repetition below runs only for mode 0.
                if (count <= 1) return bytes
                val out = ByteArrayOutputStream()
                for (i in 0 until count) out.write(bytes)
                return out.toByteArray()
            }
        }
        // Repetition writes the same encoded bytes count times; for example, count 3 gives three
        // identical PRINT blocks.
        if (count <= 1) return one.toByteArray(TsplBuilder.CHARSET)
        val rep = count.coerceAtLeast(1)
        val base = one.toByteArray(TsplBuilder.CHARSET)
        val out = java.io.ByteArrayOutputStream()
        for (i in 0 until rep) out.write(base)
        return out.toByteArray()
    }

}
