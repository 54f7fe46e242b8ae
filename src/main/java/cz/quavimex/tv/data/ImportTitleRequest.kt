package cz.quavimex.tv.data

import kotlinx.serialization.Serializable

/** `ImportTitleRequest` – top‑up import titulu podle IMDb ID. */
@Serializable
data class ImportTitleRequest(
    val imdbId: String,
)
