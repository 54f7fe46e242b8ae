/*
 * Holds the full serializable record for one title: identifiers, ratings, text, genres, seasons,
 * cast and a favorite flag.
 */
package cz.quavimex.tv.data

import kotlinx.serialization.Serializable

/**
 * Only imdbId, type and title have no defaults, so decoding fails without them, while any other
 * missing field becomes null, an empty list or false.
 */
@Serializable
data class TitleDetail(
    val imdbId: String,
    val tmdbId: Int? = null,
    val type: String,
    val title: String,
    val originalTitle: String? = null,
    val year: Int? = null,
    val posterPath: String? = null,
    val backdropPath: String? = null,
    val tmdbRating: Double? = null,
    val csfdRating: Int? = null,
    val overview: String? = null,
    val runtime: Int? = null,
    val genres: List<Genre> = emptyList(),
    val keywords: List<String> = emptyList(),
    val genreTags: List<GenreTag> = emptyList(),
    val csfdUrl: String? = null,
    val seasons: List<SeasonSummary> = emptyList(),
    val cast: List<CastMember> = emptyList(),
    val favorite: Boolean = false,
)
