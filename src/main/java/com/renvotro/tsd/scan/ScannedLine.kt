package com.renvotro.tsd.scan

import com.renvotro.tsd.net.OperationItem

/**
 * Одна позиция списка на экране сканирования. Изменяемое поле — quantity
 * (вводится пользователем).
 */
data class ScannedLine(
    val nomenclatureGuid: String = "",
    val characteristicGuid: String = "",
    val name: String = "",
    val characteristic: String = "",
    var quantity: Double = 0.0,
    val seriesGuid: String = "",
    val seriesNumber: String = "",
    val seriesExpiration: String = "",
    val cellGuid: String = "",
    val cellName: String = "",
    /**
     * Учётное количество. Неизменяемое поле, не попадает в
     * [OperationItem] (см. [toOperationItem]).
     */
    val accountingQty: Double = 0.0,
) {

    /** Серия в виде "№ · срок". */
    fun seriesLabel(): String {
        // Without a series guid, the number and expiration are not shown even if set.
        if (seriesGuid.isEmpty()) return ""
        val number = seriesNumber
        val expiration = seriesExpiration
        return when {
            // With only one of the two parts, that part is shown alone and no separator is added.
            number.isNotEmpty() && expiration.isNotEmpty() -> "$number · $expiration"
            number.isNotEmpty() -> number
            else -> expiration
        }
    }

    /** Преобразование в [OperationItem]. */
    fun toOperationItem(): OperationItem =
        OperationItem(
            nomenclatureGuid,
            characteristicGuid,
            quantity,
            seriesGuid,
            seriesNumber,
            seriesExpiration,
            cellGuid,
        )

    /** Текст строки: имя, характеристика, серия и количество. */
    override fun toString(): String {
        val charPart = if (characteristic.isEmpty()) "" else " [$characteristic]"
        val series = seriesLabel()
        val seriesPart = if (series.isEmpty()) "" else " ($series)"
        // Example: "Milk [1 l] (A12)  x  3". Empty characteristic and series parts are left out
        // with their brackets.
        return name + charPart + seriesPart + "  x  " + formatNumber(quantity)
    }

    companion object {
        /** Количество без дробной части, если оно целое. */
        fun formatNumber(value: Double): String =
            if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()
    }
}
