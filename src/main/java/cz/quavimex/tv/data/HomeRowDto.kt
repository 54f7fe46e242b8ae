/*
 * Serializable row record: key, kind and title are required, while missing note, href or items
 * fall back to their defaults.
 */
package cz.quavimex.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class HomeRowDto(
    val key: String,
    val kind: String,
    val title: String,
    val note: String? = null,
    val href: String? = null,
    val items: List<HomeRowItem> = emptyList(),
)
