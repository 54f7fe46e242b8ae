package cz.quavimex.tv.data

/**
 * TMDB/CDN image URL helpers.
 *
 * Bare TMDB paths (`/...jpg`) are completed into a TMDB image URL, full https
 * image URLs pass through unchanged. `/seed/` paths and anything else yield null.
 */
object Images {
    private const val BASE = "https://image.tmdb.org/t/p"

    // Wikimedia Commons odkazy přicházejí někdy jako `http://…`; povyšujeme je na `https://`.
    private val WIKIMEDIA_HTTP = Regex("^http://(commons|upload)\\.wikimedia\\.org/.*", RegexOption.IGNORE_CASE)

    private fun url(path: String?, size: String): String? = when {
        // This must run before the "/" branch, or `/seed/` paths would be turned into TMDB URLs.
        path == null || path.startsWith("/seed/") -> null
        path.startsWith("https://") -> path
        WIKIMEDIA_HTTP.matches(path) -> "https://" + path.removePrefix("http://")
        path.startsWith("/") -> "$BASE/$size$path"
        else -> null
    }

    /** TMDB poster path → w500 URL; full https image URLs pass through unchanged. */
    fun poster(path: String?): String? = url(path, "w500")

    /** TMDB backdrop path → w1280 URL; full https image URLs pass through unchanged. */
    fun backdrop(path: String?): String? = url(path, "w1280")

    /** TMDB episode-still path → w300 URL; full image URLs pass through. */
    fun still(path: String?): String? = url(path, "w300")

    /** TMDB profile (portrait) path → w300 URL; full image URLs (e.g. Wikimedia) pass through. */
    fun profile(path: String?): String? = url(path, "w300")
}
