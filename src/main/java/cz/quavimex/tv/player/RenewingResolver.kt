package cz.quavimex.tv.player

import android.net.Uri
import android.util.Log
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.ResolvingDataSource
import kotlinx.coroutines.runBlocking

/**
 * Vyřeší interní `kino://` adresu na skutečný HTTP odkaz ve chvíli, kdy se o něj
 * ExoPlayer pokusí. Jiné adresy nechá beze změny.
 *
 * [onRenewal] volá s identem po každém vyřešení odkazu.
 */
class RenewingResolver(
    private val links: StreamLinkProvider,
    private val onRenewal: (ident: String) -> Unit = { _ -> },
) : ResolvingDataSource.Resolver {

    override fun resolveDataSpec(dataSpec: DataSpec): DataSpec {
        val ident = KinoUri.identOf(dataSpec.uri) ?: return dataSpec
        // This blocks the loader thread that opens the data source until the link is fetched.
        val link = runBlocking { links.link(ident) }
        onRenewal(ident)
        Log.d(TAG, "Odkaz pro $ident vyřešen, offset=${dataSpec.position}")
        // The spec is copied with only the URI replaced, so position and length survive and a
        // reopen resumes at the same offset.
        return dataSpec.buildUpon().setUri(Uri.parse(link.url)).build()
    }

    private companion object {
        const val TAG = "RenewingResolver"
    }
}
