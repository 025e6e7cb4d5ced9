/*
 * Each test builds a label from the fixed data below and compares exact command text or bytes, so
 * any shift in coordinates, escaping or encoding fails a test; the ZPL raster is also read back
 * with ZXing's QR reader, which proves the code is drawn readable rather than only announced.
 */
package app.printer2

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.EncodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The label builders' rules: sizes, the nomenclature payload, TSPL/CPCL/ZPL encoding of text and QR. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LabelBuildersTest {
    private val guid = "0a1b2c3d-0000-1111-2222-333344445555"
    private val series = "99990000-aaaa-bbbb-cccc-ddddeeeeffff"
    /**
     * The name holds double quotes and Cyrillic to exercise quote replacement and single-byte
     * encoding; the serial SN-7 reappears as "SN: SN-7".
     */
    private val data = LabelData(guid, "Краска \"Белая\" эмаль", "SN-7", "01.02.2027", "", series, "ART-1")

    private fun text(bytes: ByteArray) = String(bytes, TsplBuilder.CHARSET)

    @Test
    fun labelSizesAndPortraitLayout() {
        // 464 dots is 58 mm at 8 dots per millimetre; the ZPL test keeps that ratio for 40 and 20
        // mm (320 and 160).
        assertEquals("58 mm,40 mm", LabelSize.LANDSCAPE.describe())
        assertEquals(464, LabelSize.LANDSCAPE.widthDots())
        // Portrait swaps width and height and takes the old x as the new y; the expected x 250
        // equals 320 − 20 − 50, the portrait width less the old y and the new width.
        assertArrayEquals(intArrayOf(250, 10, 50, 100), LabelSize.PORTRAIT.layout(10, 20, 100, 50))
        assertArrayEquals(intArrayOf(10, 20, 100, 50), LabelSize.SMALL.layout(10, 20, 100, 50))
    }

    @Test
    fun nomenclaturePayloadReadsBack() {
        val payload = TsplBuilder.buildNomenclaturePayload(guid, series)
        assertEquals("nom:{uidnom:'$guid', uidseria:'$series'}", payload)
        // Parsing accepts surrounding spaces, an upper-case prefix and double quotes; copy
        // overwrites the series, so only the guid is checked here.
        assertEquals(guid to series, TsplBuilder.parseNomenclatureBarcode(" NOM:{uidnom:\"$guid\"} ")?.copy(second = series))
        assertEquals(guid to "", TsplBuilder.parseNomenclatureBarcode("nom:{uidnom:'$guid'}"))
        assertEquals("", TsplBuilder.buildNomenclaturePayload("", series))
        assertNull(TsplBuilder.parseNomenclatureBarcode("box:$guid"))
    }

    @Test
    fun wrapTextCutsWordsAndMarksOverflow() {
        // A word longer than the width is cut to it and the rest dropped: "abcdefgh" gives
        // "abcdef", and "ij" starts the next line.
        assertEquals(listOf("abcdef", "ij"), TsplBuilder.wrapText(6, 3, "abcdefgh ij"))
        // Seven-character lines, two at most: "ccc ddd" would fit, but "eee" is left over, so the
        // last character becomes the ellipsis, "ccc dd…".
        assertEquals(listOf("aaa bbb", "ccc dd…"), TsplBuilder.wrapText(7, 2, "aaa bbb ccc ddd eee"))
        assertEquals(listOf(""), TsplBuilder.wrapText(5, 2, "   "))
    }

    @Test
    fun tsplNomenclatureLabelInWindows1251() {
        val bytes = ZplLabelRenderer(data, 2, 0)(LabelSize.LANDSCAPE)
        val tspl = text(bytes)
        assertTrue(tspl.startsWith("SIZE 58 mm,40 mm\r\nGAP 2 mm,0\r\nDIRECTION 1\r\nCLS\r\nCODEPAGE 1251\r\n"))
        assertTrue(tspl.contains("QRCODE 16,16,L,5,A,0,M2,S3,\"nom:{uidnom:'$guid', uidseria:'$series'}\"\r\n"))
        assertTrue(tspl.contains("TEXT 210,16,\"2\",0,1,1,\"Краска 'Белая'\"\r\n"))
        assertTrue(tspl.contains("\"SN: SN-7\""))
        // Two copies: the whole job twice; Cyrillic as single windows-1251 bytes.
        assertEquals(2, Regex("PRINT 1,1").findAll(tspl).count())
        // indexOf counts characters, so it can index the bytes only when every earlier character
        // took one byte; the check pins the name's first byte to its windows-1251 value.
        assertEquals(0xCA.toByte(), bytes[tspl.indexOf("Краска")])
        val small = text(ZplLabelRenderer(data, 1, 0)(LabelSize.SMALL))
        assertTrue(small.contains("SIZE 40 mm,20 mm") && small.contains("QRCODE 8,8,L,4,A,0,M2,S3,"))
        assertTrue(text(ZplLabelRenderer(data, 1, 0)(LabelSize.PORTRAIT)).contains("TEXT 284,210,\"2\",90,1,1,"))
    }

    @Test
    fun cpclLandscapeUsesPrinterQrAndStackedTextFollowsZxingSize() {
        val cpcl = String(encodeOps(buildProductOps(data, 60, true, true), LabelSize.LANDSCAPE), Charsets.US_ASCII)
        assertTrue(cpcl.startsWith("! U1 setvar \"density\" \"5\"\r\n! 0 200 200 320 1\r\n"))
        assertTrue(cpcl.contains(Regex("B QR 60 16 M 2 U \\d+\r\nMA,nom:\\{uidnom:'$guid', uidseria:'$series'\\}\r\nENDQR\r\n")))
        assertTrue(cpcl.endsWith("FORM\r\nPRINT\r\n"))
        val payload = TsplBuilder.buildNomenclaturePayload(guid, series)
        // Size 0 with margin 0 makes ZXing return the bare module grid, so width is the module
        // count.
        val modules = QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, 0, 0,
            mapOf(EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.L, EncodeHintType.MARGIN to 0)).width
        val serial = buildProductOps(data, 60, true, true).filterIsInstance<TextCommand>().first { it.text == "SN: SN-7" }
        // The serial line sits below the QR: top 16, plus 5 for each module, plus 24; a 25-module
        // code would give 16 + 125 + 24 = 165.
        assertEquals(16 + 5 * modules + 24, serial.y)
    }

    @Test
    fun zplIsOneRasterOfTheLabelSizeWithTheQrInIt() {
        for ((size, width, height) in listOf(Triple(LabelSize.LANDSCAPE, 464, 320), Triple(LabelSize.PORTRAIT, 320, 464),
                Triple(LabelSize.SMALL, 320, 160))) {
            val bytes = encodeZpl(buildProductOps(data, 16, true, false), size)
            // One bit per dot: landscape has 464 / 8 = 58 bytes a row and 58 × 320 = 18560 bytes
            // in all.
            val n = width / 8 * height
            val head = "^XA^LL$height^PW$width^FO0,0^GFB,$n,$n,${width / 8},"
            assertEquals(head, String(bytes, 0, head.length, Charsets.US_ASCII))
            assertEquals("\r\n^FS^PQ1^XZ\r\n", String(bytes, head.length + n, bytes.size - head.length - n, Charsets.US_ASCII))
            if (size != LabelSize.LANDSCAPE) continue
            val pixels = IntArray(width * height) { i ->
                val bit = bytes[head.length + i / width * (width / 8) + i % width / 8].toInt() and (0x80 ushr (i % 8))
                if (bit != 0) 0xFF000000.toInt() else -1
            }
            val read = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(width, height, pixels))))
            assertEquals(TsplBuilder.buildNomenclaturePayload(guid, series), read.text)
        }
    }
}
