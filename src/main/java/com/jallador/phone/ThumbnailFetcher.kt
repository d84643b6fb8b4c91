/*
 * Loads an asset thumbnail for Coil, serving it from the disk cache when the request's cache key
 * is already stored, otherwise asking the API for a signed URL and downloading the image. After
 * each network step the fetcher re-checks that the account generation, user and server still match
 * the values captured in the Thumbnail, and fails through check otherwise. Downloaded bytes are
 * written to the disk cache when allowed and served from the committed snapshot, with an in-memory
 * buffer as the fallback.
 */
package com.jallador.phone

import coil.ImageLoader
import coil.decode.DataSource
import coil.decode.ImageSource
import coil.fetch.Fetcher
import coil.fetch.SourceResult
import coil.request.Options

import com.jallador.core.MediaURL

import java.io.IOException

import kotlinx.serialization.json.decodeFromJsonElement

import okhttp3.Request

import okio.Buffer
import okio.buffer

/** Coil fetcher for authenticated asset thumbnails with disk cache reuse; results are dropped if the account or server changed mid-request. */
internal class ThumbnailFetcher(
    private val thumbnail: Thumbnail,
    private val options: Options,
    private val loader: ImageLoader,
) : Fetcher {
    override suspend fun fetch(): SourceResult {
        val (api, account, generation, endpoint, assetId) = thumbnail

        // Still the same account generation, signed-in user and server this request started with.
        fun current() = api.accountGeneration == generation && api.session?.user?.id == account && api.baseUrl == endpoint

        // check throws IllegalStateException, so a request that is already stale fails before it
        // touches the cache or the network.
        check(current())
        val cache = loader.diskCache
        if (options.diskCachePolicy.readEnabled && cache != null) {
            options.diskCacheKey?.let(cache::openSnapshot)?.let { snapshot ->
                return SourceResult(ImageSource(snapshot.data, cache.fileSystem, options.diskCacheKey, snapshot), "image/jpeg", DataSource.DISK)
            }
        }
        val signed = api.json.decodeFromJsonElement<MediaURL>(api.raw("assets/$assetId/url", expectedUserId = account, expectedGeneration = generation))
        check(current())
        val bytes = api.http.newCall(Request.Builder().url(api.mediaUrl(signed.url)).build()).execute().use { response ->
            val body = response.body
            // A failed status, a missing body or a non-image content type all fail the same way,
            // so Coil treats them as an error.
            if (!response.isSuccessful || body == null || body.contentType()?.type != "image") throw IOException("Thumbnail unavailable.")
            // 4 MiB limit; one byte more means the thumbnail is too large.
            body.source().run { if (request(4_194_305L)) throw IOException("Thumbnail exceeds its size limit."); readByteArray() }
        }
        check(current())
        options.diskCacheKey?.let { key ->
            if (options.diskCachePolicy.writeEnabled && cache != null) cache.openEditor(key)?.let { editor ->
                try {
                    cache.fileSystem.sink(editor.data).buffer().use { it.write(bytes) }
                    // The metadata file is left empty; only the image bytes are stored.
                    cache.fileSystem.sink(editor.metadata).buffer().use { }
                    editor.commitAndOpenSnapshot()?.let { snapshot ->
                        return SourceResult(ImageSource(snapshot.data, cache.fileSystem, key, snapshot), "image/jpeg", DataSource.NETWORK)
                    }
                } catch (_: IOException) {
                    // A failed cache write is aborted rather than rethrown, so the bytes are still
                    // returned from memory below.
                    editor.abort()
                }
            }
        }
        // Reached when there is no cache key, caching is disabled, no editor is available, or the
        // commit gives no snapshot.
        return SourceResult(ImageSource(Buffer().write(bytes), options.context), "image/jpeg", DataSource.NETWORK)
    }

    class Factory : Fetcher.Factory<Thumbnail> {
        override fun create(data: Thumbnail, options: Options, imageLoader: ImageLoader): Fetcher =
            ThumbnailFetcher(data, options, imageLoader)
    }
}
