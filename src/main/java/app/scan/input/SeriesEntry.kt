package app.scan.input

/** Запись серии: GUID, номер и дата истечения. */
internal data class SeriesEntry(val guid: String, val number: String, val expiration: String)
