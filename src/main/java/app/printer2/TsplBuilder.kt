/*
 * Builds TSPL label commands as windows-1251 bytes, plus text helpers that fit content to
 * character and line limits. buildLabel writes the header, then an optional QR code and an
 * optional centered code line through appendQrCode and appendText. Both of these pass their
 * unrotated box through LabelSize.layout first. The nomenclature functions build and parse one
 * "nom:" payload format.
 */
package app.printer2

import java.nio.charset.Charset
import java.util.regex.Pattern

object TsplBuilder {
    private const val NOMENCLATURE_PREFIX = "nom:"
    private const val DEFAULT_MODULE = 5
    private const val DEFAULT_X = 152
    private const val DEFAULT_Y = 16
    private const val TEXT_Y = 170

    val CHARSET: Charset = Charset.forName("windows-1251")

    fun buildNomenclaturePayload(nomenclatureGuid: String, seriesGuid: String): String {
        if (nomenclatureGuid.isEmpty()) return ""
        val seria = seriesGuid
        return "nom:{uidnom:'$nomenclatureGuid', uidseria:'$seria'}"
    }

    fun buildLabel(data: CellLabelData, labelSize: LabelSize): ByteArray {
        val sb = StringBuilder()
        sb.append("SIZE ").append(labelSize.describe())
            .append("\r\nGAP 2 mm,0\r\nDIRECTION 1\r\nCLS\r\nCODEPAGE 1251\r\n")

        if (data.cellGuid.isNotEmpty()) {
            val qrPayload = "box:" + data.cellGuid
            appendQrCode(sb, labelSize, DEFAULT_X, DEFAULT_Y, DEFAULT_MODULE, qrPayload)
        }

        if (data.cellCode.isNotEmpty()) {
            // Centering assumes 12 dots per character, so a 7-character code gives (464 - 84) / 2
            // = 190. A code of 39 or more characters gives a negative value and is pinned to 0.
            val estimatedWidth = data.cellCode.length * 12
            val xAuto = (464 - estimatedWidth) / 2
            val textX = if (xAuto < 0) 0 else xAuto
            appendText(sb, labelSize, textX, TEXT_Y, "2", 1, 1, data.cellCode.length, escapeQuotes(data.cellCode))
        }

        sb.append("PRINT 1,1\r\n")
        return sb.toString().toByteArray(CHARSET)
    }

    fun appendQrCode(sb: StringBuilder, labelSize: LabelSize, x: Int, y: Int, module: Int, payload: String) {
        // The QR box is a square 32 modules wide, so module 5 gives 160 by 160. The payload is
        // written inside quotes unchanged.
        val baseWidth = 32 * module
        val baseHeight = baseWidth
        val rc = labelSize.layout(x, y, baseWidth, baseHeight)
        sb.append("QRCODE ").append(rc[0]).append(',').append(rc[1])
            .append(",L,").append(module).append(",A,0,M2,S3,\"")
            .append(payload).append("\"\r\n")
    }

    fun appendText(sb: StringBuilder, labelSize: LabelSize, x: Int, y: Int,
                   font: String, xmul: Int, ymul: Int, charCount: Int, text: String) {
        // Font "1" is measured at 8 by 12 per character and every other font at 12 by 20, scaled
        // by the multipliers. Portrait labels are also rotated 90 degrees.
        val charW = if (font == "1") 8 else 12
        val charH = if (font == "1") 12 else 20
        val baseWidth = charCount * charW * xmul
        val baseHeight = charH * ymul
        val rc = labelSize.layout(x, y, baseWidth, baseHeight)
        sb.append("TEXT ").append(rc[0]).append(',').append(rc[1]).append(",\"")
            .append(font).append("\",").append(if (labelSize == LabelSize.PORTRAIT) 90 else 0).append(',')
            .append(xmul).append(',').append(ymul).append(",\"")
            .append(text).append("\"\r\n")
    }

    /**
     * A double quote would end the quoted TEXT argument, so each one becomes a single quote.
     */
    fun escapeQuotes(text: String): String = text.replace("\"", "'")

    /**
     * Whole values drop the fraction: 3.0 gives "3" and 2.5 stays "2.5". NaN and values beyond
     * Long range fail the comparison and use toString.
     */
    fun formatNumber(value: Double): String = if (value == value.toLong().toDouble()) value.toLong().toString() else value.toString()

    fun splitIntoChunks(text: String): List<String> {
        val chunkSize = 56
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return emptyList()
        val chunks = mutableListOf<String>()
        var index = 0
        // At most two 56-character chunks are kept, so a 130-character text gives 56 and 56
        // characters and the rest is dropped.
        while (index < trimmed.length && chunks.size < 2) {
            val end = Math.min(index + chunkSize, trimmed.length)
            chunks.add(trimmed.substring(index, end))
            index = end
        }
        return chunks
    }

    fun parseNomenclatureBarcode(barcodeText: String): Pair<String, String>? {
        val trimmed = barcodeText.trim()
        // The prefix match ignores case. Values must be quoted and cannot contain quotes. A
        // missing uidseria gives an empty series, and a missing or empty uidnom gives null.
        if (!trimmed.startsWith(NOMENCLATURE_PREFIX, ignoreCase = true)) return null
        val body = trimmed.substring(NOMENCLATURE_PREFIX.length).trim()
        val nomRegex = Regex("uidnom\\s*:\\s*[\"']([^\"']*)[\"']")
        val serRegex = Regex("uidseria\\s*:\\s*[\"']([^\"']*)[\"']")
        val nomMatch = nomRegex.find(body) ?: return null
        val nomGuid = nomMatch.groupValues[1]
        val serMatch = serRegex.find(body)
        val serGuid = serMatch?.groupValues?.get(1) ?: ""
        if (nomGuid.isEmpty()) return null
        return nomGuid to serGuid
    }

    fun wrapText(maxCharsPerLine: Int, maxLines: Int, text: String): List<String> {
        val cleaned = text.trim()
        val words: Iterable<String> = if (Pattern.compile("\\s+").run {
                val matcher = matcher(cleaned)
                matcher.find()
            }) {
            Pattern.compile("\\s+").split(cleaned) .toList()
        } else listOf(cleaned)

        val nonEmpty = words.filter { it.isNotEmpty() }
        if (nonEmpty.isEmpty()) return listOf("")

        val lines = mutableListOf<String>()
        var line = StringBuilder()
        for (word in nonEmpty) {
            val candidate = if (line.isEmpty()) word else "${line}" + " " + word
            if (candidate.length <= maxCharsPerLine) {
                line = StringBuilder(candidate)
            } else {
                if (line.isNotEmpty()) lines.add(line.toString())
                line = StringBuilder(word.take(maxCharsPerLine))
            }
            // Filling the last allowed line stops the loop while the word that did not fit is
            // still in line, and the check below detects that.
            if (lines.size == maxLines) break
        }
        if (lines.size < maxLines && line.isNotEmpty()) {
            lines.add(line.toString())
        }
        // Текст не поместился: последняя строка полной длины обрезается с многоточием
        if (lines.size == maxLines && line.isNotEmpty() && lines.last() != line.toString()) {
            val lastLine = lines.last()
            if (lastLine.length == maxCharsPerLine) {
                lines[maxLines - 1] = lastLine.take(maxCharsPerLine - 1) + "…"
            }
        }
        return lines
    }

    fun layoutArticle(article: String): List<Pair<Int, String>> {
        if (article.isEmpty()) return emptyList()
        val articleLines = wrapText(12, 2, article).filter { it.isNotEmpty() }
        if (articleLines.isEmpty()) return emptyList()
        val lineHeight = 20
        val gap = 2
        val blockHeight = articleLines.size * lineHeight + (articleLines.size - 1) * gap
        val labelHeight = 148
        // The block is centered in 148 dots below an 8-dot offset. Two lines are 42 dots high and
        // sit at y 61 and 83; one line sits at y 72.
        var y = 8 + (labelHeight - blockHeight) / 2
        val result = mutableListOf<Pair<Int, String>>()
        for (line in articleLines) {
            result.add(Pair(y, line))
            y += lineHeight + gap
        }
        return result
    }
}
