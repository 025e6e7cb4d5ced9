/*
 * Builds printer-ready label bytes for orders, cells, logins, products, assemblies, places and
 * database switching. Each build* function lays out a list of PrintElement text and QR commands on
 * a 464×320-dot landscape canvas, in dot coordinates. encodeLabel then picks a back end. Mode 0
 * emits TSPL text commands through TsplBuilder, mode 1 calls encodeOps and any other mode calls
 * encodeZpl. encodeOps either turns each element into its own small bitmap and native QR line
 * (LANDSCAPE), or, like encodeZpl, draws everything with renderToRows and packs it with packRows
 * into one full-label 1-bit raster. hexDigits is shared by every hex writer in the file.
 */
package app.printer2

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Typeface
import android.util.Log
import app.printer2.TsplBuilder.buildNomenclaturePayload
import app.printer2.TsplBuilder.formatNumber
import app.printer2.TsplBuilder.layoutArticle
import app.printer2.TsplBuilder.splitIntoChunks
import app.printer2.TsplBuilder.wrapText
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import kotlin.math.ceil

/**
 * Uppercase lookup table indexed by a 4-bit value; every hex writer here emits the high nibble
 * first, then the low nibble.
 */
private val hexDigits = "0123456789ABCDEF".toCharArray()

// ── Public entry points ──

internal fun buildOrderLabel(data: BoxLabelData): ArrayList<PrintElement> {
    val ops = ArrayList<PrintElement>()
    val boxCode = data.boxCode
    // The QR sits at the top-left corner and is drawn with module 5 and a 2-module quiet zone. The
    // text column therefore starts further right, at x=186.
    if (boxCode.isNotEmpty()) ops.add(QrCommand("box:$boxCode", 16, 16, 5, 2))
    var y = 16
    var printed = 0
    val order = data.orderNumber
    val box = data.boxNumber
    // The header block is only built when there is an order number or a positive box number. With
    // an empty order and box 0, the item lines start directly at y=16.
    if (order.isNotEmpty() || box > 0) {
        val lines = ArrayList<String>()
        if (order.isNotEmpty())
            lines.addAll(wrapText(34, 2,
                "Заказ №$order" + if (data.orderDate.isNotEmpty()) " от ${data.orderDate}" else ""))
        if (data.partner.isNotEmpty())
            lines.addAll(wrapText(34, 2, "Клиент: ${data.partner}"))
        if (box > 0 && data.totalBoxes > 0) lines.add("Место $box из ${data.totalBoxes}")
        var headerLines = 0
        for (l in lines) {
            // The header is capped at 5 lines of 14 dots each, however many lines the order and
            // client wrapping produced.
            if (headerLines >= 5) break
            ops.add(TextCommand(l, 186, y, 1, 1))
            y += 14
            headerLines++
        }
        // Adds an 8-dot gap between the header and the item list.
        y += 8
    }
    for (item in data.items) {
        // The items share one budget of 8 printed lines. Each item is wrapped with the remaining
        // budget (8 - printed), and the loop stops once 8 lines have been placed.
        if (printed >= 8) break
        for (line in wrapText(34, 8 - printed, item)) {
            ops.add(TextCommand(line, 186, y, 1, 1))
            y += 14
            printed++
        }
    }
    // The box code is repeated as plain text under the QR, at the fixed y=186.
    if (boxCode.isNotEmpty()) ops.add(TextCommand(boxCode, 16, 186, 1, 1))
    return ops
}

/**
 * Converts a cell label to bytes. Only LANDSCAPE labels with a cell GUID take the short path,
 * which recalls a stored format by name and sends it just the label text and the QR payload. All
 * other cases are rendered as graphics through encodeOps.
 */
internal fun encodeCellLabel(data: CellLabelData, format: LabelSize): ByteArray {
    val cellGuid = data.cellGuid
    if (format == LabelSize.LANDSCAPE && cellGuid.isNotEmpty()) {
        // Only printable ASCII (0x20..0x7E) is kept, so Cyrillic or other non-ASCII characters in
        // the cell code are dropped. A fully non-ASCII code leaves an empty label line. The result
        // is then cut to 24 characters.
        val label = data.cellCode.filter { it.code in 0x20..0x7E }
        val cleanLabel = label.take(24)
        // The QR payload gets the same ASCII filter, so the script can be encoded as US_ASCII
        // without replacement characters.
        val cleanQr = "box:$cellGuid".filter { it.code in 0x20..0x7E }
        val script = buildString {
            append("! UF WHSQR.FMT\r\n")
            append("$cleanLabel \r\n")
            append(cleanQr).append("\r\n")
        }
        return script.toByteArray(Charsets.US_ASCII)
    }
    return encodeOps(buildCellOps(data), format)
}

/**
 * Lays out a cell label as a QR near the top with no quiet zone, plus the cell code in font 2
 * under it at y=170.
 */
internal fun buildCellOps(data: CellLabelData): ArrayList<PrintElement> {
    val ops = ArrayList<PrintElement>()
    val cellGuid = data.cellGuid
    if (cellGuid.isNotEmpty()) ops.add(QrCommand("box:$cellGuid", 152, 16, 5, 0))
    if (data.cellCode.isNotEmpty()) {
        // Centres the code assuming 12 dots per character on the 464-dot width. Example: "A-01-02"
        // (7 chars) gives (464-84)/2 = 190. A 40-char code gives -8, which is clamped to 0.
        val half = (464 - data.cellCode.length * 12) / 2
        val x = if (half < 0) 0 else half
        ops.add(TextCommand(data.cellCode, x, 170, 2, 1))
    }
    return ops
}

/**
 * Lays out a login label: the QR on the left, the user name and role to the right at x=270, then
 * the base name and a footer line along the bottom.
 */
internal fun buildLoginLabel(data: LoginLabelData): ArrayList<PrintElement> {
    val ops = ArrayList<PrintElement>()
    if (data.qrPayload.isNotEmpty()) ops.add(QrCommand(data.qrPayload, 16, 12, 5, 2))
    var y = 12
    for (l in wrapText(16, 4, data.userName)) {
        // Blank wrapped lines are skipped without advancing y, so they leave no gap.
        if (l.isEmpty()) continue
        ops.add(TextCommand(l, 270, y, 2, 1))
        y += 22
    }
    // The role always starts at y=100, whatever the number of name lines. Up to 4 name lines at 22
    // dots (12..78) stay above it.
    y = 100
    for (l in wrapText(24, 2, data.roleText)) {
        if (l.isEmpty()) continue
        ops.add(TextCommand(l, 270, y, 1, 1))
        y += 14
    }
    y = 190
    // The base name is split by TsplBuilder.splitIntoChunks, and each chunk goes on its own 14-dot
    // line starting at y=190.
    for (ch in splitIntoChunks(data.baseName)) {
        ops.add(TextCommand(ch, 16, y, 1, 1))
        y += 14
    }
    // The footer sits at the fixed y=262, so chunk lines that run past it overlap the footer.
    ops.add(TextCommand("Скан = вход пользователя", 16, 262, 1, 1))
    return ops
}

/**
 * Lays out a product label. qrSize is used as the QR's x position, and in stacked mode also as the
 * x of the series and expiry lines. The name, article and production date flow down a column at
 * x=280, and each block starts where the previous one ended.
 */
internal fun buildProductOps(data: LabelData, qrSize: Int, bold: Boolean, stacked: Boolean): ArrayList<PrintElement> {
    val ops = ArrayList<PrintElement>()
    val payload = buildNomenclaturePayload(data.nomenclatureGuid, data.seriesGuid)
    // The QR is only added when TsplBuilder.buildNomenclaturePayload returns a non-empty string.
    if (payload.isNotEmpty()) ops.add(QrCommand(payload, qrSize, 16, 5, 2))
    var y = 16
    // Each name line is 20 dots tall in font 2. The bold flag is passed through, so renderers draw
    // those lines twice, 1 dot apart.
    for (l in wrapText(15, 9, data.nomenclatureName)) {
        ops.add(TextCommand(l, 280, y, 2, 1, bold))
        y += 20
    }
    val article = data.article
    if (article.isNotEmpty()) {
        // Adds a 4-dot gap before the article. The article uses vertical magnification 2, hence
        // the 24-dot line step.
        y += 4
        for (l in wrapText(11, 2, article)) {
            ops.add(TextCommand(l, 280, y, 1, 2))
            y += 24
        }
    }
    val prodDate = data.productionDate
    if (prodDate.isNotEmpty()) {
        y += 4
        for (l in wrapText(22, 2, "Произведено: $prodDate")) {
            ops.add(TextCommand(l, 280, y, 1, 1))
            y += 16
        }
    }
    val expiration = data.seriesExpiration
    val series = data.seriesNumber
    if (stacked) {
        // In stacked mode the series and expiry go under the QR. Their start y is derived from the
        // QR's module count at module size 5: a 25-module code starts them at 16 + 125 + 24 = 165.
        // Without a usable payload they start at the fixed 226.
        val qrW = if (payload.isNotEmpty()) qrWidth(payload) else 0
        var sy = if (qrW > 0) 16 + 5 * qrW + 24 else 226
        if (series.isNotEmpty()) { ops.add(TextCommand("SN: $series", qrSize, sy, 2, 1)); sy += 24 }
        if (expiration.isNotEmpty()) { ops.add(TextCommand("Годен до: $expiration", qrSize, sy, 2, 1)) }
    } else {
        var sy = 226
        // In side-by-side mode the series and expiry are drawn at x=60 and y=226, scaled by 1.5.
        // The series is bold, and the 40-dot step leaves room for the larger glyphs.
        if (series.isNotEmpty()) { ops.add(TextCommand("SN: $series", 60, sy, 2, 1, true, 1.5f)); sy += 40 }
        if (expiration.isNotEmpty()) { ops.add(TextCommand("Годен до: $expiration", 60, sy, 2, 1, scale = 1.5f)) }
    }
    return ops
}

/**
 * Lays out a compact product label: a small QR (module 4, no quiet zone) at 8,8, with the article
 * to its right at x=164.
 */
internal fun buildSimpleOps(data: LabelData): ArrayList<PrintElement> {
    val ops = ArrayList<PrintElement>()
    val payload = buildNomenclaturePayload(data.nomenclatureGuid, data.seriesGuid)
    if (payload.isNotEmpty()) ops.add(QrCommand(payload, 8, 8, 4, 0))
    // Each pair from layoutArticle supplies the y position first and the text second.
    for ((ty, text) in layoutArticle(data.article)) {
        ops.add(TextCommand(text, 164, ty, 2, 1))
    }
    return ops
}

/**
 * Lays out an assembly label: a "pack:"-prefixed QR, up to 3 name lines at x=186, and the quantity
 * in font 2 at y=100.
 */
internal fun buildAssemblyOps(data: PackLabelData): ArrayList<PrintElement> {
    val ops = ArrayList<PrintElement>()
    if (data.boxGuid.isNotEmpty()) ops.add(QrCommand("pack:${data.boxGuid}", 16, 16, 5, 2))
    var y = 16
    for (l in wrapText(34, 3, data.nomenclatureName)) {
        if (l.isEmpty()) continue
        ops.add(TextCommand(l, 186, y, 1, 1))
        y += 14
    }
    val qtyText = "Сборка: ${formatNumber(data.quantityTotal)} шт"
    // The quantity line is fixed at y=100, whatever the number of name lines placed above it.
    ops.add(TextCommand(qtyText, 186, 100, 2, 1))
    if (data.boxCode.isNotEmpty()) ops.add(TextCommand(data.boxCode, 16, 186, 1, 1))
    return ops
}

/**
 * Lays out a shipping place label: the order number and partner centred in double-size text, then
 * a QR bottom-left and a large "place/total" figure bottom-right.
 */
internal fun buildPlaceOps(data: PlaceLabelData): ArrayList<PrintElement> {
    val ops = ArrayList<PrintElement>()
    var y = 12
    for (l in wrapText(18, 2, "\u2116" + data.orderNumber)) {
        // Centring assumes 24 dots per character at font 2, magnification 2. Each such line
        // advances y by 44.
        val x = (464 - l.length * 24) / 2
        ops.add(TextCommand(l, if (x < 0) 0 else x, y, 2, 2)); y += 44
    }
    if (data.orderDate.isNotEmpty()) {
        val d = "\u043e\u0442 ${data.orderDate}"
        // The date line uses magnification 1, so centring assumes 12 dots per character.
        val x = (464 - d.length * 12) / 2
        ops.add(TextCommand(d, if (x < 0) 0 else x, y, 2, 1)); y += 22
    }
    // Partner name under the order number, wrapped onto at most two lines.
    if (data.partner.isNotEmpty()) {
        for (l in wrapText(18, 2, data.partner)) {
            val x = (464 - l.length * 24) / 2
            ops.add(TextCommand(l, if (x < 0) 0 else x, y, 2, 2)); y += 44
        }
    }
    // The QR position is fixed at y=170 and does not depend on how far the text above has
    // advanced.
    if (data.orderGuid.isNotEmpty()) ops.add(QrCommand("order:${data.orderGuid}", 16, 170, 4, 2))
    val bigText = "${data.placeNumber}/${data.totalPlaces}"
    // Right-aligns the figure to x=400 at 48 dots per character (magnification 4), never further
    // left than x=170. Example: "3/12" gives 400-192 = 208, while "10/120" gives 112 and is moved
    // to 170.
    val largeX = 400 - bigText.length * 48
    ops.add(TextCommand(bigText, if (largeX < 170) 170 else largeX, 205, 2, 4))
    return ops
}

/**
 * Lays out a database-switch label in the same way as the login label, but with a smaller QR
 * module (3) and URL chunks starting at y=224 on a 16-dot step.
 */
internal fun buildSwitchBaseOps(data: ProvisionLabelData): ArrayList<PrintElement> {
    val ops = ArrayList<PrintElement>()
    if (data.qrPayload.isNotEmpty()) ops.add(QrCommand(data.qrPayload, 16, 12, 3, 2))
    var y = 12
    for (l in wrapText(16, 4, data.baseName)) {
        if (l.isEmpty()) continue
        ops.add(TextCommand(l, 270, y, 2, 1))
        y += 22
    }
    y = 224
    for (l in splitIntoChunks(data.urlText)) {
        ops.add(TextCommand(l, 16, y, 1, 1))
        y += 16
    }
    ops.add(TextCommand("Скан = переключение базы", 16, 262, 1, 1))
    return ops
}

/**
 * Turns bytes into uppercase hex, two characters per byte. An empty array gives an empty string.
 */
internal fun ByteArray.toHex(): String {
    val builder = StringBuilder(size * 2)
    for (b in this) {
        val value = b.toInt()
        // Masking with 0x0F after the shift handles negative bytes. For example, byte -1 becomes
        // -1 as an Int, and both nibbles mask to 15, giving "FF".
        builder.append(hexDigits[(value shr 4) and 0x0F])
        builder.append(hexDigits[value and 0x0F])
    }
    return builder.toString()
}

// ── Encoders ──

internal fun encodeOps(ops: ArrayList<PrintElement>, format: LabelSize): ByteArray {
    // LANDSCAPE output is built element by element. Each text command becomes its own 1-bit image,
    // and each QR becomes a native printer QR command. Elements that cannot be placed are dropped
    // silently.
    if (format == LabelSize.LANDSCAPE) {
        // Holds LabelImage and NativeQrCommand entries in layout order. They are written into the
        // script in that same order.
        val nOps = ArrayList<Any>(ops.size)
        for (op in ops) {
            when (op) {
                is TextCommand -> {
                    val paint = Paint().apply {
                        isAntiAlias = true
                        color = android.graphics.Color.BLACK
                        // Base size 13 for font 1, otherwise 20, multiplied by magnification and
                        // scale. Font 2 with magnification 2 and scale 1.5 gives 60.
                        textSize = (if (op.font == 1) 13f else 20f) * op.mag * op.scale
                        isFakeBoldText = op.bold
                        typeface = if (op.bold) Typeface.create(Typeface.DEFAULT, Typeface.BOLD) else Typeface.DEFAULT
                    }
                    val fm = paint.fontMetrics
                    // x is clamped onto the 464-dot width. The width is then capped to the room
                    // left to the right of x, so clipped text loses its tail.
                    val startX = op.x.coerceIn(0, 463)
                    // The width adds 2 dots of padding, plus 1 for the second bold stroke.
                    val width = (ceil(paint.measureText(op.text).toDouble()).toInt() + 2 + if (op.bold) 1 else 0).coerceAtMost(464 - startX)
                    // The height runs from the font's top to its descent, plus 2 dots of padding.
                    val height = ceil((fm.descent - fm.top).toDouble()).toInt() + 2
                    // Text starting at y ≥ 320 is below the label and is skipped.
                    if (width <= 0 || height <= 0 || op.y >= 320) continue
                    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(bitmap)
                    canvas.drawColor(android.graphics.Color.WHITE)
                    // ascent is negative, so this baseline puts the top of the tallest glyph 1 dot
                    // below the bitmap's top edge.
                    val baseline = 1f - fm.ascent
                    canvas.drawText(op.text, 1f, baseline, paint)
                    // Bold is imitated by drawing the text again 1 dot to the right.
                    if (op.bold) canvas.drawText(op.text, 2f, baseline, paint)
                    val px = IntArray(width * height)
                    bitmap.getPixels(px, 0, width, 0, 0, width, height)
                    // The bitmap is recycled as soon as its pixels are copied into px, since
                    // nothing reads it after that.
                    bitmap.recycle()
                    // Each row is padded to an even number of bytes. Example: width 37 needs
                    // (37+7)/8 = 5 bytes, which becomes 6.
                    var bitWidth = (width + 7) / 8
                    if (bitWidth % 2 != 0) bitWidth++
                    val bytes = ByteArray(bitWidth * height)
                    for (rowY in 0 until height) {
                        val srcBase = rowY * width
                        val dstBase = rowY * bitWidth
                        for (colX in 0 until width) {
                            val argb = px[srcBase + colX]
                            // Fully transparent pixels are left white (bit 0).
                            if ((argb ushr 24) == 0) continue
                            // Luma uses the 299/587/114 per-mille weights. A pixel is black when
                            // luma is below 128, and bits are stored MSB-first, so column 0 maps
                            // to 0x80.
                            val luma = (((argb shr 16) and 0xFF) * 299 + ((argb shr 8) and 0xFF) * 587 + (argb and 0xFF) * 114) / 1000
                            if (luma < 128) bytes[dstBase + (colX shr 3)] = (bytes[dstBase + (colX shr 3)].toInt() or (0x80 ushr (colX and 7))).toByte()
                        }
                    }
                    // The image keeps its x position. Its y is clamped so the whole bitmap stays
                    // within the 320-dot height.
                    nOps.add(LabelImage(bitWidth, height, startX, op.y.coerceIn(0, 320 - height), bytes))
                }
                is QrCommand -> {
                    // Non-ASCII characters are removed from the payload. A payload that becomes
                    // empty, or that ZXing cannot encode (qrWidth returns 0), is skipped.
                    val payload = op.payload.filter { it.code in 0x20..0x7E }
                    val size = qrWidth(payload)
                    if (payload.isEmpty() || size <= 0) continue
                    // The QR x position is raised to at least 60.
                    val mod = op.x.let { if (it < 60) 60 else it }
                    var unit = op.module.coerceIn(2, 10)
                    // Shrink the module size until the code (with a 4-module margin) fits the label
                    val modules = size + 4
                    // Shrinks the module size until the code fits, with 2 as the floor. Example: a
                    // 41-module code at y=170 with module 5 needs 45*5 + 170 = 395 > 316, and with
                    // module 4 needs 350. Module 3 needs 305, so it stops there. At module 2 the
                    // loop stops even if the code still does not fit.
                    while (unit > 2 && (mod + modules * unit > 444 || modules * unit + op.y > 316)) unit--
                    nOps.add(NativeQrCommand(mod, op.y, unit, payload))
                }
            }
        }
        // Writes the script: a fixed header, then one line group per element, then FORM and PRINT.
        val script = buildString {
            append("! U1 setvar \"density\" \"5\"\r\n")
            // The fourth field carries the page height. Here it is 320, while the raster path
            // below puts totalHeightPx in the same place.
            append("! 0 200 200 320 1\r\n")
            for (op in nOps) {
                when (op) {
                    is LabelImage -> {
                        append("EG ")
                        append(op.bitWidth); append(' ')
                        append(op.height); append(' ')
                        append(op.offsetX); append(' ')
                        append(op.offsetY); append(' ')
                        // Image fields are: width in bytes, height in rows, x, y, then the bitmap
                        // as hex with no separators.
                        for (b in op.bitmap) {
                            val value = b.toInt()
                            append(hexDigits[(value shr 4) and 0x0F]).append(hexDigits[value and 0x0F])
                        }
                        append("\r\n")
                    }
                    is NativeQrCommand -> {
                        // Each QR takes three lines: a position and module-size line, a data line,
                        // then ENDQR.
                        append("B QR ").append(op.x).append(' ').append(op.y)
                        append(" M 2 U ").append(op.unit).append("\r\n")
                        append("MA,").append(op.payload).append("\r\n")
                        append("ENDQR\r\n")
                    }
                }
            }
            append("FORM\r\n")
            append("PRINT\r\n")
        }
        return script.toByteArray(Charsets.US_ASCII)
    }

    // All other formats draw the whole label with renderToRows and send it as one image at 0,0
    // covering the full width and height.
    val rows = renderToRows(ops, format)
    val widthPx = format.widthDots()
    val widthBytes = widthPx / 8
    // The height is heightMm * 8 rows, matching the height renderToRows uses for small formats.
    val totalHeightPx = format.heightMm * 8
    val imageData = packRows(rows, widthPx)
    // Throws IllegalStateException if the rendered row count or width does not match what the
    // header announces. This stops a malformed image from being sent.
    check(imageData.size == widthBytes * totalHeightPx) { "размер растра ${imageData.size} != ${widthBytes * totalHeightPx}" }
    // This header matches the landscape one, but the page height is totalHeightPx and a single
    // image line follows.
    val header = "! U1 setvar \"density\" \"5\"\r\n! 0 200 200 $totalHeightPx 1\r\nEG $widthBytes $totalHeightPx 0 0 "
    val builder = StringBuilder(header)
    for (byte in imageData) {
        val value = byte.toInt()
        builder.append(hexDigits[(value shr 4) and 0x0F]).append(hexDigits[value and 0x0F])
    }
    builder.append("\r\nFORM\r\nPRINT\r\n")
    return builder.toString().toByteArray(Charsets.US_ASCII)
}

/** Index 0 writes TSPL text, 1 uses [encodeOps], any other index [encodeZpl]. */
internal fun encodeLabel(ops: ArrayList<PrintElement>, format: LabelSize, mode: Int): ByteArray = when (mode) {
    // Builds a TSPL job: size and gap setup, clear, code page 1251, one command per element, then
    // PRINT. Font 1 maps to "1", and every other font maps to "2".
    0 -> {
        val sb = StringBuilder("SIZE ${format.describe()}\r\nGAP 2 mm,0\r\nDIRECTION 1\r\nCLS\r\nCODEPAGE 1251\r\n")
        for (op in ops) when (op) {
            is TextCommand -> TsplBuilder.appendText(sb, format, op.x, op.y, if (op.font == 1) "1" else "2",
                op.mag, op.mag, op.text.length, TsplBuilder.escapeQuotes(op.text))
            is QrCommand -> TsplBuilder.appendQrCode(sb, format, op.x, op.y, op.module, op.payload)
        }
        // The text is encoded with TsplBuilder.CHARSET, not ASCII, so characters allowed by that
        // charset survive.
        sb.append("PRINT 1,1\r\n").toString().toByteArray(TsplBuilder.CHARSET)
    }
    1 -> encodeOps(ops, format)
    else -> encodeZpl(ops, format)
}

/**
 * Wraps the same full-label raster as encodeOps in ZPL. The ^GFB field carries the packed bytes in
 * binary rather than hex.
 */
internal fun encodeZpl(ops: ArrayList<PrintElement>, format: LabelSize): ByteArray {
    val rows = renderToRows(ops, format)
    val widthPx = format.widthDots()
    val widthBytes = widthPx / 8
    val totalHeightPx = format.heightMm * 8
    // Example: a width of 464 dots gives 58 bytes per row, and each row appears in the byte array
    // in top-to-bottom order.
    val bytes = packRows(rows, widthPx)
    check(bytes.size == widthBytes * totalHeightPx)
    // The byte count is given twice, then bytes per row, and the raw bytes follow directly after
    // the last comma.
    val zpl = "^XA^LL$totalHeightPx^PW$widthPx^FO0,0^GFB,${bytes.size},${bytes.size},$widthBytes,"
    return zpl.toByteArray(Charsets.US_ASCII) + bytes + "\r\n^FS^PQ1^XZ\r\n".toByteArray(Charsets.US_ASCII)
}

// ── Rendering ──

private fun renderToRows(ops: ArrayList<PrintElement>, format: LabelSize): ArrayList<BooleanArray> {
    // Small formats are drawn straight at their own size. Every other format is drawn on a fixed
    // 464×320 canvas.
    val landscape = format.isSmall()
    val landscapeWidth = if (landscape) format.widthDots() else 464
    val landscapeHeight = if (landscape) format.heightMm * 8 else 320
    var surface = Bitmap.createBitmap(landscapeWidth, landscapeHeight, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(surface)
    canvas.drawColor(android.graphics.Color.WHITE)
    val paint = Paint().apply {
        isAntiAlias = true
        color = android.graphics.Color.BLACK
    }

    for (op in ops) {
        when (op) {
            is TextCommand -> {
                // Uses the same text size rule as the landscape encoder, so both paths size glyphs
                // alike.
                paint.textSize = (if (op.font == 1) 13f else 20f) * op.mag * op.scale
                paint.isFakeBoldText = op.bold
                paint.typeface = if (op.bold) Typeface.create(Typeface.DEFAULT, Typeface.BOLD) else Typeface.DEFAULT
                val fontMetrics = paint.fontMetrics
                // Subtracting the negative ascent turns the element's y into a baseline. The top
                // of the text then sits at y.
                canvas.drawText(op.text, op.x.toFloat(), op.y.toFloat() - fontMetrics.ascent, paint)
                if (op.bold) canvas.drawText(op.text, op.x.toFloat() + 1f, op.y.toFloat() - fontMetrics.ascent, paint)
            }
            is QrCommand -> {
                val hints = mapOf(
                    EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.L,
                    EncodeHintType.MARGIN to 0
                )
                val matrix = try {
                    // With size 0×0 and margin 0, ZXing returns a matrix exactly one cell per
                    // module. Encoding failures skip the element.
                    QRCodeWriter().encode(op.payload, BarcodeFormat.QR_CODE, 0, 0, hints)
                } catch (_: Exception) { continue }
                val size = matrix.width
                val qrPaint = Paint().apply { isAntiAlias = false; color = android.graphics.Color.BLACK }
                // The quiet zone is applied only as an offset from x and y, and nothing is painted
                // there. Example: 2 quiet modules at module 5 move the code 10 dots right and
                // down.
                val quiet = op.quietModules * op.module
                for (row in 0 until size) {
                    for (col in 0 until size) {
                        if (!matrix.get(col, row)) continue
                        // Each dark module becomes a filled square of module × module dots, drawn
                        // without anti-aliasing so its edges stay crisp.
                        val left = op.x + col * op.module + quiet
                        val top = op.y + row * op.module + quiet
                        canvas.drawRect(left.toFloat(), top.toFloat(), (left + op.module).toFloat(), (top + op.module).toFloat(), qrPaint)
                    }
                }
            }
        }
    }

    // Formats that are neither LANDSCAPE nor small are rotated 90° into a 320×464 image. The
    // source is then recycled.
    val orientedSurface = if (format != LabelSize.LANDSCAPE && !format.isSmall()) {
        val matrix = Matrix().apply { postRotate(90f) }
        val rotated = Bitmap.createBitmap(surface, 0, 0, 464, 320, matrix, false)
        surface.recycle()
        rotated
    } else surface

    val width = orientedSurface.width
    val height = orientedSurface.height
    val px = IntArray(width * height)
    orientedSurface.getPixels(px, 0, width, 0, 0, width, height)
    orientedSurface.recycle()

    var rows = ArrayList<BooleanArray>(height)
    var blackPixels = 0
    for (row in 0 until height) {
        val rowArray = BooleanArray(width)
        val base = row * width
        for (col in 0 until width) {
            val argb = px[base + col]
            // Applies the same transparency rule and luma threshold as the landscape encoder.
            // blackPixels only feeds the log line below.
            if ((argb ushr 24) != 0) {
                val luma = (((argb shr 16) and 0xFF) * 299 + ((argb shr 8) and 0xFF) * 587 + (argb and 0xFF) * 114) / 1000
                if (luma < 128) {
                    rowArray[col] = true
                    blackPixels++
                }
            }
        }
        rows.add(rowArray)
    }

    // Logs the element count and the number of black pixels out of the total, at error level.
    Log.e("WHS_BTPrint", "render: ops=${ops.size} black=$blackPixels/${px.size}")

    // Portrait output is shifted right by 12 dots
    val shift = if (format == LabelSize.PORTRAIT) 12 else 0
    // Shifting copies each row with every pixel moved 12 columns right. The leftmost 12 columns
    // become white, and the rightmost 12 pixels are dropped.
    if (shift != 0) {
        val firstRow = rows.firstOrNull()
        if (firstRow != null) {
            val width = firstRow.size
            val shifted = ArrayList<BooleanArray>(rows.size)
            for (row in rows) {
                val newRow = BooleanArray(width)
                for (col in 0 until width) {
                    val source = col - shift
                    newRow[col] = source in 0 until width && row[source]
                }
                shifted.add(newRow)
            }
            rows = shifted
        }
    }

    return rows
}

/**
 * Packs boolean rows into 1-bit bytes, MSB-first, with one byte run per row.
 */
private fun packRows(rows: ArrayList<BooleanArray>, widthPx: Int): ByteArray {
    // widthPx / 8 truncates, so any pixels beyond the last full byte are dropped.
    val widthBytes = widthPx / 8
    val output = ByteArray(rows.size * widthBytes)
    for (rowY in rows.indices) {
        val base = rowY * widthBytes
        val row = rows[rowY]
        // Pixels past widthPx are ignored, and short rows leave the rest of their bytes at zero
        // (white).
        val maxX = minOf(row.size, widthPx)
        for (colX in 0 until maxX) {
            if (row[colX]) {
                val index = base + (colX shr 3)
                // Example: colX 9 sets bit 0x40 in the row's second byte.
                output[index] = (output[index].toInt() or (0x80 ushr (colX and 7))).toByte()
            }
        }
    }
    return output
}

/**
 * Returns the QR side length in modules (low error correction, no margin), or 0 if ZXing cannot
 * encode the payload.
 */
private fun qrWidth(payload: String): Int {
    val hints = mapOf(
        EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.L,
        EncodeHintType.MARGIN to 0
    )
    return try {
        QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, 0, 0, hints).width
    } catch (_: Exception) { 0 }
}

// ── Grid pattern ──

internal fun buildGridPattern(): ByteArray {
    // Builds a 464×120 test pattern of vertical stripes, packed with packRows.
    val heightPx = 120
    val widthPx = 464
    val rows = ArrayList<BooleanArray>(heightPx)
    for (y in 0 until heightPx) {
        val row = BooleanArray(widthPx)
        for (x in 0 until widthPx) {
            // Columns 0–7, 32–39, 64–71 and so on are black, so every fourth byte in a row is
            // 0xFF. The top 4 and bottom 4 rows stay white.
            row[x] = x / 8 % 4 == 0 && y >= 4 && y < heightPx - 4
        }
        rows.add(row)
    }
    // 120 rows × 58 bytes give 6960 bytes.
    return packRows(rows, widthPx)
}
