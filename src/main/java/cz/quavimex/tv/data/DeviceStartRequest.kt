package cz.quavimex.tv.data

import kotlinx.serialization.Serializable

/** Body of `POST /auth/device/start`. */
@Serializable
data class DeviceStartRequest(
    val installId: String,
    val deviceName: String,
)
