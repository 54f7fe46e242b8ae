/*
 * Sets up app-wide state when the process starts, and supplies the shared image loader for Coil.
 * ServiceLocator receives the Application before any activity starts.
 */
package cz.quavimex.tv

import android.app.Application
import android.content.Context

import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.network.okhttp.OkHttpNetworkFetcherFactory

import cz.quavimex.tv.data.ImageLoading
import cz.quavimex.tv.di.ServiceLocator

import okhttp3.OkHttpClient

class KinoApp : Application(), SingletonImageLoader.Factory {
    override fun onCreate() {
        super.onCreate()
        ServiceLocator.init(this)
    }

    override fun newImageLoader(context: Context): ImageLoader =
        ImageLoader.Builder(context)
            .components {
                // Every network image fetch made by this loader goes through an OkHttp client that
                // carries ImageLoading.interceptor.
                add(
                    OkHttpNetworkFetcherFactory(
                        callFactory = { OkHttpClient.Builder().addInterceptor(ImageLoading.interceptor).build() },
                    ),
                )
            }
            .build()
}
