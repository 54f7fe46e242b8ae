/*
 * Serializable tab entry; href is optional and decodes to null when absent.
 */
package cz.quavimex.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class HomeTab(
    val key: String,
    val title: String,
    val kind: String,
    val href: String? = null,
)
