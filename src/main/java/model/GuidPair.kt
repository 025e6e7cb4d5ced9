package model

/** A nomenclature and characteristic pair, the key of a report position. */
data class GuidPair(val nomenclatureGuid: String, val characteristicGuid: String)
