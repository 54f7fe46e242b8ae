package cz.quavimex.tv.data

/**
 * Chyby API a transportu.
 */
sealed class KinoError(message: String, cause: Throwable? = null) : Exception(message, cause) {
    /** Zařízení není spárované / token je neplatný. */
    class Unauthorized(message: String = "Zařízení není spárované") : KinoError(message)

    /** Položka neexistuje. */
    class NotFound(message: String) : KinoError(message)

    /** `rate_limited` — dočasné zpomalení; volitelně s `Retry-After`. */
    class RateLimited(
        message: String,
        val retryAfterSeconds: Int?,
    ) : KinoError(message)

    /** `quota_exceeded` — vyčerpaný limit; volitelně s `Retry-After`. */
    class QuotaExceeded(
        message: String,
        val retryAfterSeconds: Int?,
    ) : KinoError(message)

    /** Upstream dočasně nedostupný; volitelně s `Retry-After`. */
    class Upstream(
        message: String,
        val retryAfterSeconds: Int?,
    ) : KinoError(message)

    /** Nenašla se žádná použitelná varianta. */
    class NoSources(message: String = "Nenašla se žádná použitelná varianta") : KinoError(message)

    /** Chyba sítě. */
    class Network(
        message: String,
        cause: Throwable?,
    ) : KinoError(message, cause)

    /** authorization_pending — uživatel ještě nepotvrdil kód. */
    class AuthorizationPending(
        val intervalSeconds: Int,
    ) : KinoError("Uživatel ještě kód nepotvrdil")

    /** Nečekaná chyba. */
    class Unexpected(
        message: String,
        cause: Throwable? = null,
    ) : KinoError(message, cause)
}
