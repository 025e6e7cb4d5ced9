package app.printer2

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast
import app.printer.PrinterCompat
import com.renvotro.tsd.R
import kotlin.jvm.internal.Ref

/** Sends six test scripts to the selected printer: HS, ZPL text, ZPL ^GFA, EPL, CPCL EG and CPCL QR. */
class TestPrintClickListener(
    val selectedMacRef: Ref.ObjectRef<String>,
    val activity: Activity,
) : View.OnClickListener {
    override fun onClick(v: View) {
        // An empty MAC means no printer is selected, so a toast is shown and nothing is sent.
        if (selectedMacRef.element.isEmpty()) {
            Toast.makeText(activity, R.string.diag_test_no_printer, Toast.LENGTH_SHORT).show()
            return
        }
        // Every script is plain ASCII. The graphic in the EPL script is appended as raw bytes.
        val ts = Charsets.US_ASCII
        val scripts = listOf(
            // ~HS is a status request, not a print.
            Pair("HS", "~HS\r\n".toByteArray(ts)),
            // One ZPL text line.
            Pair("TXT", "^XA^LL120^PW464^FO20,30^ABN,30,30^FDWHS BT ZPL TEXT^FS^PQ1^XZ\r\n"
                .toByteArray(ts)),
            // Test pattern as ZPL ^GFA hex graphic, 58 bytes per row.
            run {
                // 58 bytes per row is 464 dots, matching ^PW464. The pattern's size is used for
                // both the total and the field byte counts.
                val grid = buildGridPattern()
                Pair(
                    "GFA",
                    ("^XA^LL120^PW464^FO0,0^GFA,${grid.size},${grid.size},58,${grid.toHex()}\r\n" +
                        "^FS^PQ1^XZ\r\n").toByteArray(ts),
                )
            },
            // Test pattern as raw EPL GW graphic.
            run {
                // GW takes the bitmap raw, 58 bytes wide by 120 rows, with no hex encoding.
                val graphic = buildGridPattern()
                Pair(
                    "EPL",
                    (
                        "q464\r\nQ320,16\r\nD10\r\n" +
                            "S2\r\n\r\nN\r\n" +
                            "GW0,0,58,120,"
                        ).toByteArray(ts) + graphic + "\r\nP1\r\n".toByteArray(ts),
                )
            },
            // Test pattern as CPCL EG hex graphic.
            Pair(
                "CPCL",
                (
                    "! U1 setvar \"density\" \"5\"\r\n" +
                        "! 0 200 200 120 1\r\n" +
                        "EG 58 120 0 0 " + buildGridPattern().toHex() + "\r\n" +
                        "FORM\r\n" +
                        "PRINT\r\n"
                    ).toByteArray(ts),
            ),
            // CPCL QR code with a text line.
            Pair(
                "CPQR",
                (
                    "! U1 setvar \"density\" \"5\"\r\n" +
                        "! 0 200 200 320 1\r\n" +
                        "T 4 0 60 10 WHS CPCL QR\r\n" +
                        "B QR 60 40 M 2 U 6\r\n" +
                        "MA,WHS-QR-PROBE\r\n" +
                        "ENDQR\r\n" +
                        "FORM\r\n" +
                        "PRINT\r\n"
                    ).toByteArray(ts),
            ),
        )
        // Sending starts at index 0 of the list. The handler is on the main looper so the UI can
        // be updated from there.
        PrinterCompat.sendScriptAt(0, activity, Handler(Looper.getMainLooper()), scripts, selectedMacRef)
    }

}
