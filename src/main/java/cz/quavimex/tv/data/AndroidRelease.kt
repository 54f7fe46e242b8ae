/*
 * Serializable record of an Android release; size and SHA-256 default to null when absent.
 */
package cz.quavimex.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class AndroidRelease(
    val versionCode: Int,
    val versionName: String,
    val url: String,
    val sizeBytes: Long? = null,
    val sha256: String? = null,
)
