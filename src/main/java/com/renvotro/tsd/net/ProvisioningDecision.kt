package com.renvotro.tsd.net

/** Решение для QR-провизионинга: сравнение сохранённого URL базы с URL из QR. */
enum class ProvisioningDecision {
    FRESH,
    SAME_BASE,
    BASE_CHANGED;

    companion object {
        /** Пустой сохранённый URL — первичная настройка; URL сравниваются без учёта регистра. */
        fun of(savedUrl: String, qrUrl: String): ProvisioningDecision {
            val saved = savedUrl.trim()
            val qr = qrUrl.trim()
            return when {
                saved.isEmpty() -> FRESH
                saved.equals(qr, ignoreCase = true) -> SAME_BASE
                else -> BASE_CHANGED
            }
        }
    }
}
