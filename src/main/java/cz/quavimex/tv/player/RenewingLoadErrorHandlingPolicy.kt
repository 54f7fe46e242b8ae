/*
 * Extends the default load error policy so that HTTP 401, 403 and 410 lead to link renewal instead
 * of ending the load. On such an error it drops the cached link and returns a growing delay. The
 * retried open then goes through the resolver, which fetches a fresh link. A raised minimum retry
 * count lets these renewal retries happen.
 */
package cz.quavimex.tv.player

import android.util.Log
import androidx.media3.common.C
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import kotlin.math.max

/**
 * Při vypršeném odkazu (HTTP 403, 410 nebo 401) zneplatní odkaz
 * v [StreamLinkProvider] a načtení zopakuje s krátkou prodlevou;
 * ostatní chyby řeší výchozí politika.
 */
class RenewingLoadErrorHandlingPolicy(
    private val links: StreamLinkProvider,
    private val maxRenewalRetries: Int = 4,
) : DefaultLoadErrorHandlingPolicy() {
    override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
        val error = loadErrorInfo.exception
        // code is null for errors without an HTTP response code, and those take the default delay.
        val code = (error as? HttpDataSource.InvalidResponseCodeException)?.responseCode
        if (code != 403 && code != 410 && code != 401) return super.getRetryDelayMsFor(loadErrorInfo)

        val uri = (error as? HttpDataSource.HttpDataSourceException)?.dataSpec?.uri?.toString()
        // If there is no URI, or no ident matches it, the whole cache is cleared so no stale link
        // remains.
        val ident = uri?.let { links.invalidateByUrl(it) }
        if (ident == null) links.clear()
        Log.i(TAG, "Odkaz vypršel (HTTP $code), obnovuji: ident=$ident")

        // The delay is one second per error, capped at 5 s: errorCount 1 gives 1000 ms and 3 gives
        // 3000 ms. Once errorCount exceeds maxRenewalRetries (5 errors with the default 4),
        // C.TIME_UNSET stops retrying.
        return if (loadErrorInfo.errorCount > maxRenewalRetries) {
            C.TIME_UNSET
        } else {
            minOf(1_000L * loadErrorInfo.errorCount, 5_000L)
        }
    }

    /**
     * Keeps the loader from giving up before the renewal retries are used up.
     */
    override fun getMinimumLoadableRetryCount(dataType: Int): Int =
        max(super.getMinimumLoadableRetryCount(dataType), maxRenewalRetries)

    private companion object {
        const val TAG = "RenewingPolicy"
    }
}
