package app.scan.input

import com.google.gson.Gson
import com.renvotro.tsd.ui.PackBuffer
import com.renvotro.tsd.ui.PackSeriesEntry

/** Логика буфера сборки коробки по сериям. */
object PackBufferUtils {

    /**
     * Добавляет запись о серии с количеством [qty] в буфер.
     * Пустой GUID считается дублем. Проверяет на дубль по `seriesGuid` и на превышение [PackBuffer.planQty] (с допуском 0.001).
     */
    fun addSeries(
        buffer: PackBuffer,
        seriesGuid: String,
        seriesNumber: String,
        seriesExpiration: String,
        qty: Double
    ): Pair<AddOutcome, PackBuffer> {
        val s = seriesGuid.trim()
        // An empty GUID is reported as DUPLICATE rather than as an outcome of its own.
        if (s.isEmpty()) return AddOutcome.DUPLICATE to buffer
        // GUIDs are compared case-insensitively, so the same series in a different letter case
        // counts as a duplicate.
        if (buffer.entries.any { it.seriesGuid.equals(s, ignoreCase = true) }) return AddOutcome.DUPLICATE to buffer
        // The 0.001 tolerance absorbs floating-point drift when fractional quantities are summed.
        // With plan 10 and a total of 9.5, adding 0.5 is accepted, while adding 0.6 (giving 10.1)
        // is rejected.
        if (totalQuantity(buffer) + qty > buffer.planQty + 0.001) return AddOutcome.PLAN_EXCEEDED to buffer
        // The new entry goes into a copy of the list, and every rejection returns the passed
        // buffer as is.
        val newEntries = buffer.entries.toMutableList().apply {
            add(
                PackSeriesEntry(
                    seriesGuid = s,
                    seriesNumber = seriesNumber.trim(),
                    seriesExpiration = seriesExpiration.trim(),
                    quantity = qty
                )
            )
        }
        return AddOutcome.ADDED to buffer.copy(entries = newEntries)
    }

    /** Сумма всех количеств. */
    fun totalQuantity(buffer: PackBuffer?): Double = buffer?.entries?.sumOf { it.quantity } ?: 0.0

    /** Текст прогресса вида "собрано N / осталось M". */
    fun formatProgress(buffer: PackBuffer?): String {
        val done = totalQuantity(buffer)
        // A whole number prints without a fraction, so 5.0 becomes "5" while 2.5 stays "2.5".
        val doneText = if (done == done.toLong().toDouble()) done.toLong().toString() else done.toString()
        // The remainder is clamped at zero, so an overfilled buffer shows 0. A null buffer counts
        // as plan 0.
        val remaining = ((buffer?.planQty ?: 0.0) - totalQuantity(buffer)).coerceAtLeast(0.0).let {
            if (it == it.toLong().toDouble()) it.toLong().toString() else it.toString()
        }
        return "собрано $doneText / осталось $remaining"
    }

    /** Находит запись по [seriesGuid] в буфере. */
    fun findEntry(buffer: PackBuffer?, seriesGuid: String): PackSeriesEntry? {
        if (buffer == null) return null
        val s = seriesGuid.trim()
        if (s.isEmpty()) return null
        return buffer.entries.firstOrNull { it.seriesGuid.equals(s, ignoreCase = true) }
    }

    val gson = Gson()

    /** Читает буфер из JSON; `null`, если JSON пуст или битый, нет GUID ордера или у записи нет GUID серии. */
    fun parseBuffer(json: String?): PackBuffer? {
        if (json.isNullOrBlank()) return null
        return try {
            val buf = gson.fromJson(json, PackBuffer::class.java) as PackBuffer?
            if (buf == null || buf.orderGuid.isBlank()) return null
            // A single entry without a series GUID rejects the whole buffer, because the duplicate
            // checks and lookups key on that GUID.
            if (buf.entries.any { it.seriesGuid.isNullOrBlank() }) return null
            buf
        } catch (_: Exception) {
            null
        }
    }

    /** Проверяет, что буфер относится к текущей номенклатуре и характеристике. */
    fun matchesNomenclature(buffer: PackBuffer?, nomenclatureGuid: String, characteristicGuid: String): Boolean {
        if (buffer == null) return false
        return buffer.nomenclatureGuid.equals(nomenclatureGuid, ignoreCase = true) &&
                buffer.characteristicGuid.equals(characteristicGuid, ignoreCase = true)
    }
}
