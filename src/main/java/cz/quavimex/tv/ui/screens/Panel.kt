package cz.quavimex.tv.ui.screens

/** Which panel is open. */
private enum class Panel { None, Subtitles, Audio, Quality }
