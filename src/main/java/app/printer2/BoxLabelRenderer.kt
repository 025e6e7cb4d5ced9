package app.printer2

/** Base-switch label: QR, base name, URL lines and the scan hint.
 *  Index 0 writes TSPL text, 1 uses [encodeOps], any other index [encodeZpl]. */
class BoxLabelRenderer(val data: ProvisionLabelData, val mode: Int) : (LabelSize) -> ByteArray {
    override fun invoke(size: LabelSize): ByteArray = when (mode) {
        0 -> {
            val font2H = 20

            val sb = StringBuilder()
            sb.append("SIZE ").append(size.describe()).append("\r\n")
            sb.append("GAP 2 mm,0\r\n")
            sb.append("DIRECTION 1\r\n")
            sb.append("CLS\r\n")
            sb.append("CODEPAGE 1251\r\n")

            // QR code top-left
            if (data.qrPayload.isNotEmpty()) {
                // Module size 3 here, against 5 on the pack label.
                TsplBuilder.appendQrCode(sb, size, 16, 12, 3, data.qrPayload)
            }

            // Base name right of the QR, 4 lines max
            val nameLines = TsplBuilder.wrapText(16, 4, data.baseName)
            var ny = 12
            val nx = 270
            for (line in nameLines) {
                // Empty lines are skipped without moving y.
                if (line.isEmpty()) continue
                TsplBuilder.appendText(sb, size, nx, ny, "2", 1, 1, line.length, line.replace("\"", "'"))
                // Lines step 22 dots, so 4 lines fall at y = 12, 34, 56, 78.
                ny += font2H + 2
            }

            // URL split into lines below the QR
            val urlLines = TsplBuilder.splitIntoChunks(data.urlText)
            // URL chunks start at y=224 and step 16 dots in font "1".
            var uy = 224
            for (ul in urlLines) {
                TsplBuilder.appendText(sb, size, 16, uy, "1", 1, 1, ul.length, ul.replace("\"", "'"))
                uy += 16
            }

            // Hint text
            TsplBuilder.appendText(sb, size, 16, 262, "1", 1, 1, 24, "Скан = переключение базы".replace("\"", "'"))

            sb.append("PRINT 1,1\r\n")

            // The Cyrillic hint is encoded with TsplBuilder.CHARSET, not ASCII.
            sb.toString().toByteArray(TsplBuilder.CHARSET)
        }
        1 -> {
            encodeOps(buildSwitchBaseOps(data), size)
        }
        else -> {
            encodeZpl(buildSwitchBaseOps(data), size)
        }
    }
}
