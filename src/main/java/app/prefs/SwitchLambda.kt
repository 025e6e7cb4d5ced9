/*
 * One class implements four one-argument functions. kind picks the function, and target is the
 * captured value that each branch needs.
 */
package app.prefs

import app.crypto.CryptoUtils
import app.printer2.buildProductOps
import app.printer2.buildSimpleOps
import app.printer2.encodeZpl
import app.printer2.LabelData
import app.printer2.LabelSize

class SwitchLambda(private val kind: Int, private val target: Any?) : (Any?) -> Any? {
    override fun invoke(o: Any?): Any? = when (kind) {
        0 -> CryptoUtils.CryptoHolder.decrypt((target as TsdPrefs).context, o as String)
        1 -> {
            val format = o as LabelSize
            val data = target as LabelData
            // Small sizes encode the simple op list; other sizes encode product ops built with the
            // fixed arguments 8, false, true.
            if (format.isSmall) encodeZpl(buildSimpleOps(data), format)
            else encodeZpl(buildProductOps(data, 8, false, true), format)
        }
        // The identity check returns a placeholder when the collection contains itself.
        2 -> if (o === target) "(this Collection)" else o.toString()
        else -> (target as String).substring(o as IntRange)
    }
}
