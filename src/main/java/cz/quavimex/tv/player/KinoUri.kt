package cz.quavimex.tv.player

import android.net.Uri

/**
 * Vnitřní schéma adres přehrávače: `kino://<ident>`. Skutečná HTTP adresa
 * streamu se do přehrávače nikdy nedostane napřímo – [RenewingResolver] ji
 * vyřeší až ve chvíli, kdy ji chce ExoPlayer otevřít.
 */
object KinoUri {
    const val SCHEME = "kino"
    private const val PREFIX = "$SCHEME://"

    fun forIdent(ident: String): Uri = Uri.parse("$PREFIX$ident")

    /** Ident z URI, nebo null, pokud nejde o naši adresu. */
    fun identOf(uri: Uri): String? = identOfString(uri.toString())

    /** Stejné čtení ze syrového textu, bez parsování Uri. */
    fun identOfString(value: String): String? {
        if (!value.startsWith(PREFIX, ignoreCase = true)) return null
        return value.substring(PREFIX.length)
            .substringBefore('/')
            .substringBefore('?')
            .takeIf(String::isNotEmpty)
    }
}
