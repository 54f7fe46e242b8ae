package cz.quavimex.tv.data

import kotlinx.serialization.Serializable

/** `ImportResult` – výsledek top‑up importu titulu podle IMDb ID. */
@Serializable
data class ImportResult(
    val imdbId: String,
    val created: Boolean,
)
