package util

object ArrayUtil {
    /** Lowercase hex of the bytes, two digits each. */
    fun toHex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
}
