/*
 * Serializable payload holding only a device code string, with no default value.
 */
package cz.quavimex.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class DevicePollRequest(
    val deviceCode: String,
)
