package app.scan.input

/**
 * Ссылка на строку документа: номенклатура, характеристика, ячейка, серия,
 * набранное количество и допустимый максимум.
 */
internal data class LineRef(
    val nomenclatureGuid: String,
    val characteristicGuid: String,
    val cellGuid: String,
    val seriesGuid: String,
    val picked: Double,
    val myMax: Double
)
