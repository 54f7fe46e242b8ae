package cz.quavimex.tv.ui.screens

/** Which panel is open. */
enum class Panel { None, Subtitles, Audio, Quality }
