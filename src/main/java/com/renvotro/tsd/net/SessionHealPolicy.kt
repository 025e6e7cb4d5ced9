package com.renvotro.tsd.net

/**
 * Чистая политика восстановления сессии: решения без побочных эффектов
 * по состоянию учётных данных и кодам ответа шагов register и authenticate.
 */
object SessionHealPolicy {

    /** Минимальная пауза между двумя попытками авто-восстановления. */
    const val HEAL_COOLDOWN_MS: Long = 30_000

    /** Название режима «Производство». */
    const val MODE_PRODUCTION: String = "Производство"

    /** Является ли режим «Производством» (пробелы по краям не учитываются). */
    fun isProduction(mode: String): Boolean =
        mode.trim() == MODE_PRODUCTION

    /** Сменился ли признак «Производство» между сохранённым и серверным режимом. */
    fun modeProductionChanged(savedMode: String, serverMode: String): Boolean =
        isProduction(savedMode) != isProduction(serverMode)

    /**
     * Разрешено ли авто-восстановление сейчас. Сначала полнота creds,
     * затем занятость и кулдаун; после — регистрация с авторизацией или без неё.
     */
    fun trigger(
        credsComplete: Boolean,
        authAfterRegister: Boolean,
        busy: Boolean,
        now: Long,
        lastAttempt: Long,
    ): Decision = when {
        // This check comes before busy and cooldown, so incomplete credentials lead to
        // provisioning even while throttled.
        !credsComplete -> Decision.FallbackProvisioning
        busy -> Decision.NoOpThrottled
        // A negative difference, when the clock has moved back, also throttles. For example, with
        // the last attempt at 100000, now at 125000 is throttled and now at 130000 is allowed.
        now - lastAttempt < HEAL_COOLDOWN_MS -> Decision.NoOpThrottled
        authAfterRegister -> Decision.AttemptRegisterThenAuth
        else -> Decision.AttemptRegisterOnly
    }

    /** Заполнены ли все учётные данные (пробелы по краям не в счёт, кроме deviceId). */
    fun credsComplete(
        serverUrl: String,
        provisioningKey: String,
        deviceId: String,
        basicLogin: String,
    ): Boolean =
        serverUrl.trim().isNotEmpty() && provisioningKey.trim().isNotEmpty() &&
            deviceId.isNotEmpty() && basicLogin.trim().isNotEmpty()

    /** Что делать с исходом шага «register». */
    fun registerOutcome(statusCode: Int, accessToken: String, authAfterRegister: Boolean): Decision = when (statusCode) {
        in 200..299 ->
            if (accessToken.isNotEmpty()) {
                // On success, the register step repeats the trigger's branch choice.
                if (authAfterRegister) Decision.AttemptRegisterThenAuth else Decision.AttemptRegisterOnly
            } else {
                // A 2xx response with an empty token does not count as success, and state is kept.
                Decision.NoOpKeepState
            }
        // Any other code, including 404, keeps state.
        401, 403 -> Decision.FallbackProvisioning
        else -> Decision.NoOpKeepState
    }

    /** Что делать с исходом шага «authenticate». */
    fun authOutcome(statusCode: Int, accessToken: String): Decision = when {
        statusCode in 200..299 && accessToken.isNotEmpty() -> Decision.SessionRestored
        // Here 401 keeps state, unlike register, where 401 falls back to provisioning.
        statusCode == 403 || statusCode == 404 -> Decision.FallbackLogin
        else -> Decision.NoOpKeepState
    }

    sealed class Decision {
        object AttemptRegisterThenAuth : Decision()

        object AttemptRegisterOnly : Decision()

        object SessionRestored : Decision()

        object FallbackLogin : Decision()

        object FallbackProvisioning : Decision()

        object NoOpThrottled : Decision()

        object NoOpKeepState : Decision()
    }
}
