package cz.quavimex.tv.data

import kotlinx.serialization.Serializable

/** A device code to poll with and the user code shown on the TV; times in seconds. */
@Serializable
data class DeviceStartResponse(
    val deviceCode: String,
    val userCode: String,
    val verificationUri: String,
    val expiresIn: Int,
    val interval: Int = 5,
)
