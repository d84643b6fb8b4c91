/*
 * Supplies Coil's app-wide image loader, using the HTTP client of a new Api and adding
 * ThumbnailFetcher so Thumbnail values load as images.
 */
package com.jallador.phone

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import com.jallador.core.Api

class PhoneApplication : Application(), ImageLoaderFactory {
    override fun newImageLoader(): ImageLoader =
        ImageLoader.Builder(this)
            .okHttpClient(Api(this).http)
            .diskCache {
                DiskCache.Builder()
                    .directory(cacheDir.resolve("memory-thumbnails"))
                    .maxSizeBytes(96L * 1024 * 1024)
                    .build()
            }
            .components {
                add(ThumbnailFetcher.Factory(), Thumbnail::class.java)
            }
            .build()
}
