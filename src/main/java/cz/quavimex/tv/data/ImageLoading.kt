package cz.quavimex.tv.data

import okhttp3.Interceptor
import okhttp3.Request

/**
 * Sdílené nastavení načítání obrázků: interceptor, který k *každému* requestu
 * přidá User-Agent klienta.
 */
internal object ImageLoading {
    /** Sdílený User-Agent aplikace. */
    val USER_AGENT: String =
        "KinoTV/0.1.41 (+https://code.example/sample/app)"

    /** Interceptor přidávající [USER_AGENT] ke každému requestu. */
    val interceptor: Interceptor = Interceptor { chain ->
        chain.proceed(withUserAgent(chain.request()))
    }

    /**
     * Vrátí kopii `request` s naším `User-Agent` (navíc k ostatním hlavičkám; případný
     * dodaný UA přepíše).
     */
    fun withUserAgent(request: Request): Request = request.newBuilder()
        .header("User-Agent", USER_AGENT)
        .build()
}
