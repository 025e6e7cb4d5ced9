package app.scan.input

import com.google.gson.Gson
import com.renvotro.tsd.ui.StandalonePackBuffer
import com.renvotro.tsd.ui.StandalonePackEntry

/** Логика автономного буфера коробки: в коробке — одна номенклатура. */
object StandalonePacks {

    val gson = Gson()

    /** True, если строка непуста (без пробелов по краям) и не равна "0". */
    fun isPositiveQuantity(input: String?): Boolean {
        val value = input?.trim().orEmpty()
        return value.isNotEmpty() && value != "0"
    }

    /**
     * Adds one series entry. On any rejection the passed buffer is returned unchanged, and only an
     * ADDED result carries a new copy.
     */
    fun addEntry(
        buffer: StandalonePackBuffer,
        seriesGuid: String,
        seriesNumber: String,
        seriesExpiration: String,
        nomenclatureGuid: String,
        nomenclatureName: String,
        nomenclatureFullName: String,
        quantity: Double,
    ): Pair<AddResult, StandalonePackBuffer> {
        val g = seriesGuid.trim()
        // An empty GUID gets its own result here instead of counting as a duplicate.
        if (g.isEmpty()) return AddResult.EMPTY_GUID to buffer
        // The duplicate check runs first, so a repeated series is reported as DUPLICATE even when
        // its nomenclature differs.
        if (buffer.entries.any { it.seriesGuid.equals(g, ignoreCase = true) }) return AddResult.DUPLICATE to buffer
        val n = nomenclatureGuid.trim()
        // A missing nomenclature is rejected like a different one, which keeps one nomenclature
        // per box.
        if (n.isEmpty()) return AddResult.OTHER_NOMENCLATURE to buffer
        // An empty nomenclature in the buffer means the box is still unassigned, and the first
        // added entry sets it.
        val existingNom = buffer.nomenclatureGuid.trim()
        if (existingNom.isNotEmpty() && !existingNom.equals(n, ignoreCase = true)) {
            return AddResult.OTHER_NOMENCLATURE to buffer
        }
        val newEntries = buffer.entries.toMutableList().apply {
            add(
                StandalonePackEntry(
                    seriesGuid = g,
                    seriesNumber = seriesNumber.trim(),
                    seriesExpiration = seriesExpiration.trim(),
                    nomenclatureGuid = n,
                    quantity = quantity
                )
            )
        }
        // Names are stored only with the first entry. Later entries keep the stored names even
        // when the passed ones differ.
        return AddResult.ADDED to buffer.copy(
            entries = newEntries,
            nomenclatureGuid = if (existingNom.isNotEmpty()) buffer.nomenclatureGuid else n,
            nomenclatureName = if (existingNom.isEmpty()) nomenclatureName.trim() else buffer.nomenclatureName,
            nomenclatureFullName = if (existingNom.isEmpty()) nomenclatureFullName.trim() else buffer.nomenclatureFullName
        )
    }

    /** Создаёт новый пустой буфер для склада [warehouseGuid] с именем [warehouseName]. */
    fun createBuffer(warehouseGuid: String, warehouseName: String) = StandalonePackBuffer(
        warehouseGuid = warehouseGuid,
        warehouseName = warehouseName.trim(),
        nomenclatureGuid = "",
        nomenclatureName = "",
        nomenclatureFullName = "",
        entries = arrayListOf()
    )

    /** Обновляет количество записи с [seriesGuid]; возвращает новый буфер или `null`, если запись не найдена. */
    fun updateQuantity(buffer: StandalonePackBuffer, seriesGuid: String, newQuantity: Double): StandalonePackBuffer? {
        val g = seriesGuid.trim()
        if (g.isEmpty()) return null
        val idx = buffer.entries.indexOfFirst { it.seriesGuid.equals(g, ignoreCase = true) }
        if (idx < 0) return null
        val newEntries = buffer.entries.toMutableList().also {
            // Only the quantity changes, and the entry keeps its position in the list.
            it[idx] = it[idx].copy(quantity = newQuantity)
        }
        return buffer.copy(entries = newEntries)
    }

    /** Находит [StandalonePackEntry] по [seriesGuid] или `null`. */
    fun findEntry(buffer: StandalonePackBuffer, seriesGuid: String): StandalonePackEntry? {
        val g = seriesGuid.trim()
        if (g.isEmpty()) return null
        return buffer.entries.firstOrNull { it.seriesGuid.equals(g, ignoreCase = true) }
    }

    /** Совпадает ли склад буфера с [warehouseGuid] (без учёта регистра)? Без буфера — true, при пустом складе в буфере — false. */
    fun isSameWarehouse(buffer: StandalonePackBuffer?, warehouseGuid: String): Boolean {
        // A missing buffer imposes no warehouse restriction, while a buffer with a blank warehouse
        // matches nothing.
        val b = buffer ?: return true
        // Both sides are trimmed, so the untrimmed warehouse stored by createBuffer still compares
        // correctly.
        return b.warehouseGuid.trim().isNotEmpty() && b.warehouseGuid.trim().equals(warehouseGuid.trim(), ignoreCase = true)
    }

    /** Возвращает сумму количеств всех записей — "итого в коробке". */
    fun totalQuantity(buffer: StandalonePackBuffer?): Double = buffer?.entries?.sumOf { it.quantity } ?: 0.0
}
