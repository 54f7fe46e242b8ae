package cz.quavimex.tv.data

class KinoApi : StreamLinkSource, HeartbeatSink {

    /**
     * Maps each element of the catalog top response array, in order; pageSize defaults to 24.
     */
    suspend fun recommendations(pageSize: Int = 24): List<TitleSummary> =
        get(pathWithQuery("v1/catalog/top", "pageSize" to pageSize)).array.map { it.summary() }
}
