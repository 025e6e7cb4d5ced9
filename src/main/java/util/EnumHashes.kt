package util

/** The hash of a state's int code, as the licence states' hashCode takes it. */
object EnumHashes {
    @JvmStatic
    fun hashOf(code: Int): Int = code.hashCode()
}
