package cz.quavimex.tv.playback

/** A remembered playback position for one piece of content. */
data class ResumePoint(val positionSeconds: Double, val durationSeconds: Double)
