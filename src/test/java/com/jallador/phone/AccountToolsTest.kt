/*
 * Drives the Account tab's sheets for stored originals, account ZIP export and support preview
 * requests against a StandInServer. Each test first signs in through the UI and keeps a second Api
 * for direct server calls. Helpers upload media the way the worker does, create support requests
 * through the operator call, open a sheet and answer the system save picker. The server's
 * in-memory store is read and changed under its own lock, either to check results or to force a
 * state such as an expired export. pollUntil advances the main looper so the sheet's timed polls
 * come round.
 */
package com.jallador.phone

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.jallador.core.Api
import com.jallador.core.Boot
import com.jallador.core.j
import com.jallador.core.objectOf
import com.jallador.core.sha256
import com.jallador.stubs.StandInServer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.time.Instant
import java.util.zip.ZipInputStream
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Stored originals, account data export and support preview access, from the Account tab. */
@RunWith(RobolectricTestRunner::class)
class AccountToolsTest {
    @get:Rule(order = 0) val fresh = Stand.freshApplication()
    @get:Rule(order = 1) val rule = Stand.activityRule()
    private lateinit var server: StandInServer
    private lateinit var app: AppDriver
    private lateinit var api: Api

    @Before fun signIn() {
        server = Stand.start()
        app = AppDriver(rule)
        app.useServer(server.url)
        app.signIn("ann@example.test")
        // Built after the UI sign-in because upload reads the bearer token from this Api's
        // session.
        api = Api(rule.activity)
    }

    @After fun stop() = server.stop()
    /** Uploads bytes into Ann's family as the app's upload worker does; a wrong declared checksum makes the upload fail. */
    private fun upload(name: String, data: ByteArray, declared: ByteArray = data): String = Stand.call {
        // Picks the space owned by the signed-in user from the boot data.
        val space = api.get<Boot>("me").let { boot -> boot.spaces.first { it.ownerId == boot.user.id }.id }
        // A random idempotency key makes every call a new upload. The checksum sent is that of
        // declared, so passing different bytes makes processing fail.
        val grant = api.raw("uploads", "POST", objectOf("idempotencyKey" to j(UUID.randomUUID().toString()), "spaceId" to j(space),
            "bytes" to j(data.size.toLong()), "checksum" to j(sha256(declared)), "filename" to j(name), "mime" to j("image/jpeg"))).jsonObject
        val id = grant.getValue("id").jsonPrimitive.content
        // Sends the whole file as one tus PATCH from offset 0, then requests completion and polls
        // every 50 ms until the upload is ready or failed.
        OkHttpClient().newCall(Request.Builder().url(grant.getValue("uploadUrl").jsonPrimitive.content)
            .header("Authorization", "Bearer ${api.session!!.accessToken}").header("Tus-Resumable", "1.0.0").header("Upload-Offset", "0")
            .patch(data.toRequestBody("application/offset+octet-stream".toMediaType())).build()).execute().use { check(it.isSuccessful) }
        api.raw("uploads/$id/complete", "POST")
        while (api.raw("uploads/$id").jsonObject.getValue("state").jsonPrimitive.content !in setOf("ready", "failed")) delay(50)
        id
    }

    /** Opens one of the Account tab's sheets by its row. */
    private fun open(row: String) {
        app.click("Account")
        // A sheet opens as an extra root window, so a rise in the number of roots shows it has
        // appeared.
        val windows = rule.onAllNodes(isRoot()).fetchSemanticsNodes().size
        app.text(row).performScrollTo().performClick()
        rule.waitUntil(20_000) { rule.onAllNodes(isRoot()).fetchSemanticsNodes().size > windows }
    }

    /** Answers the save picker the activity opened with a content Uri, and returns what the app wrote there. */
    private fun answerSavePicker(): ByteArrayOutputStream {
        val activity = shadowOf(rule.activity)
        rule.waitUntil(20_000) { activity.peekNextStartedActivityForResult() != null }
        val started = activity.nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.action)
        // A fresh random content Uri per call is registered with the shadow resolver, so whatever
        // the app writes there lands in the returned buffer.
        val target = Uri.parse("content://saves/${UUID.randomUUID()}")
        val written = ByteArrayOutputStream()
        shadowOf(rule.activity.contentResolver).registerOutputStream(target, written)
        // The app only starts writing once the pending request is answered with RESULT_OK and the
        // Uri.
        activity.receiveResult(started, Activity.RESULT_OK, Intent().setData(target))
        return written
    }

    @Test fun storedOriginalsListKeepRetrySaveAndDelete() {
        // 3000 bytes of a repeating 0..250 pattern make a distinctive original to compare after
        // saving.
        val photo = ByteArray(3000) { (it % 251).toByte() }
        val kept = upload("beach.jpg", photo)
        // Declaring the checksum of other bytes makes this upload fail processing while its
        // original is kept.
        val failed = upload("broken.jpg", "broken".toByteArray(), declared = "other".toByteArray())
        open("Stored originals")
        app.text("beach.jpg")
        app.text("Processing failed · original preserved")
        // Newest first: broken.jpg is the first row.
        rule.onAllNodesWithText("Keep on downgrade")[1].performClick()
        settled()
        assertTrue(synchronized(server.store) { server.store.uploads.getValue(kept).keepOnDowngrade })
        // The last Retry shown belongs to the failed upload. Pressing it puts that upload back to
        // uploading on the server.
        rule.onAllNodesWithText("Retry").onLast().performClick()
        settled()
        assertEquals("uploading", synchronized(server.store) { server.store.uploads.getValue(failed).state })
        // Index 1 is beach.jpg again, so the saved bytes must match the uploaded photo exactly.
        rule.onAllNodesWithText("Save")[1].performScrollTo().performClick()
        val written = answerSavePicker()
        Stand.await { written.size() == photo.size }
        assertArrayEquals(photo, written.toByteArray())
        // Index 0 deletes broken.jpg once confirmed. Afterwards the list still shows beach.jpg but
        // no broken.jpg.
        rule.onAllNodesWithText("Delete")[0].performScrollTo().performClick()
        rule.onNodeWithText("Delete original").performClick()
        Stand.await { synchronized(server.store) { server.store.uploads[failed] } == null }
        app.waitForText("beach.jpg")
        assertTrue(rule.onAllNodesWithText("broken.jpg").fetchSemanticsNodes().isEmpty())
    }

    @Test fun aStoredOriginalOfTheWrongSizeOrChecksumIsRefused() {
        upload("beach.jpg", ByteArray(3000) { (it % 251).toByte() })
        // The same stand-in behind a proxy that spoils the media it passes on.
        var spoil: (ByteArray) -> ByteArray = { it }
        val proxy = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    // A body is forwarded only for methods other than GET and HEAD, since OkHttp
                    // does not allow a body on those.
                    val body = request.body.readByteArray().takeIf { request.method !in setOf("GET", "HEAD") }
                    val forward = Request.Builder().url(server.url + request.path)
                        .method(request.method!!, body?.toRequestBody(request.getHeader("Content-Type")?.toMediaType()))
                    // Host and Content-Length are dropped so OkHttp sets its own values for the
                    // forwarded request.
                    request.headers.filter { it.first !in setOf("Host", "Content-Length") }.forEach { forward.header(it.first, it.second) }
                    return OkHttpClient().newCall(forward.build()).execute().use { reply ->
                        val bytes = reply.body!!.bytes().let { if (request.path!!.startsWith("/media/")) spoil(it) else it }
                        MockResponse().setResponseCode(reply.code).setHeaders(reply.headers.newBuilder().removeAll("Content-Length").build()).setBody(Buffer().write(bytes))
                    }
                }
            }
            start()
        }
        try {
            // The base URL points at the proxy before the sheet opens, so media fetched from here
            // on can be spoiled.
            api.setBaseUrl(proxy.url("/").toString())
            open("Stored originals")
            app.waitForText("beach.jpg")
            // The first spoiler keeps the size and adds one to byte 0, so only the checksum
            // differs. The second appends a zero byte, so the size differs. Each must be refused
            // before any save picker opens.
            for (spoiled in listOf<(ByteArray) -> ByteArray>({ it.copyOf().also { b -> b[0] = (b[0] + 1).toByte() } }, { it + 0 })) {
                spoil = spoiled
                rule.onNodeWithText("Save").performScrollTo().performClick()
                app.waitForText("Original verification failed. Download it again.")
                assertNull(shadowOf(rule.activity).peekNextStartedActivityForResult())
                rule.onNodeWithText("Refresh").performClick()
                settled()
            }
            // Neither refused download leaves a file under exports/storage-originals.
            assertTrue(File(rule.activity.filesDir, "exports/storage-originals").walk().none { it.isFile })
        } finally {
            proxy.shutdown()
        }
    }

    @Test fun exportPreparesDownloadsSavesAndDeletesTheAccountZip() {
        upload("beach.jpg", "beach".toByteArray())
        open("Export account data")
        tap("Prepare account ZIP")
        // The sheet polls every 5 s; the host's clock moves on until the stand-in's ZIP is ready.
        pollUntil("Download ZIP")
        tap("Download ZIP")
        tap("Save to device…")
        val written = answerSavePicker()
        Stand.await { written.size() > 0 }
        // Reads every entry of the written ZIP into a map from name to bytes.
        val entries = ZipInputStream(ByteArrayInputStream(written.toByteArray())).use { zip ->
            generateSequence { zip.nextEntry }.associate { it.name to zip.readBytes() }
        }
        assertTrue("account.json" in entries)
        // Exactly one entry lies under memories/, and it holds the uploaded bytes.
        assertEquals("beach", entries.entries.single { it.key.startsWith("memories/") }.value.decodeToString())
        tap("Cancel / delete export")
        // Deleting the export empties the server's export store, and the Download ZIP button goes
        // away.
        Stand.await { synchronized(server.store) { server.store.exports.isEmpty() } }
        rule.waitUntil(20_000) { rule.onAllNodesWithText("Download ZIP").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun aStaleExportDownloadIsRefusedAndRetryRebuildsIt() {
        open("Export account data")
        tap("Prepare account ZIP")
        pollUntil("Download ZIP")
        tap("Download ZIP")
        app.waitForText("ZIP verified and ready to save")
        // The archive expires on the stand-in while the verified copy waits.
        synchronized(server.store) { server.store.exports.values.single().expiresAt = Instant.now().minusSeconds(1) }
        tap("Save to device…")
        // Saving is refused once the archive has expired on the server. No picker opens, and the
        // verified state is dropped from the sheet.
        app.waitForText("This archive is no longer available. Prepare a new ZIP.")
        assertNull(shadowOf(rule.activity).peekNextStartedActivityForResult())
        assertTrue(rule.onAllNodesWithText("ZIP verified and ready to save").fetchSemanticsNodes().isEmpty())
        // Later polls show the export as expired, and Retry export builds a new one until Download
        // ZIP returns.
        pollUntil("expired")
        tap("Retry export")
        pollUntil("Download ZIP")
    }

    @Test fun withTheServerDownAFailedPollAndDownloadLeaveTheSheetUsable() {
        open("Export account data")
        tap("Prepare account ZIP")
        pollUntil("Download ZIP")
        // The port is kept so the server can be restarted at the same address the app already
        // uses.
        val port = server.port
        server.stop()
        // Only the poll runs while the stand-in is down; its failure shows.
        pollUntil("Failed to connect", substring = true)
        // The download fails and so does the refresh after it; the buttons come back.
        tap("Download ZIP")
        // Idling the main looper and Compose lets the failed download and the refresh that follows
        // it run before the wait on the buttons.
        shadowOf(Looper.getMainLooper()).idle()
        rule.waitForIdle()
        rule.waitUntil(20_000) {
            rule.onAllNodesWithText("Downloading ZIP…").fetchSemanticsNodes().isEmpty() &&
                rule.onAllNodes(hasText("Download ZIP") and isEnabled()).fetchSemanticsNodes().isNotEmpty()
        }
        // Polling goes on: once the stand-in is back, it shows the archive expired meanwhile.
        synchronized(server.store) { server.store.exports.values.single().expiresAt = Instant.now().minusSeconds(1) }
        // Restarting on the same port lets the next poll reach the server and report the forced
        // expiry.
        server.start(port)
        pollUntil("expired")
    }

    @Test fun supportRequestsLoadMoreAllowWithAMemoryAndDeny() {
        upload("beach.jpg", "beach".toByteArray())
        // 21 requests are one more than the 20 the sheet shows at first, so Load more is needed to
        // reach the last one.
        repeat(21) { n -> ask("Question $n") }
        open("Support preview access")
        fun pending() = rule.onAllNodesWithText("Choose memory").fetchSemanticsNodes().size
        rule.waitUntil(20_000) { pending() == 20 }
        tap("Load more")
        rule.waitUntil(20_000) { pending() == 21 }
        rule.onAllNodesWithText("Choose memory")[0].performScrollTo().performClick()
        app.click("beach.jpg")
        app.click("Allow")
        // Allow with the chosen memory must turn exactly one request into granted. Deny on the
        // first row must then turn exactly one into denied.
        Stand.await { decided("granted") }
        app.waitForText("granted")
        rule.onAllNodesWithText("Deny")[0].performScrollTo().performClick()
        Stand.await { decided("denied") }
        app.waitForText("denied")
    }

    /**
     * True when exactly one support request on the server has the given state.
     */
    private fun decided(state: String) = synchronized(server.store) { server.store.support.values.count { it.state == state } == 1 }

    @Test fun anAllowTheServerDoesNotGrantIsReported() {
        upload("beach.jpg", "beach".toByteArray())
        val request = ask("Question")
        open("Support preview access")
        tap("Choose memory")
        app.click("beach.jpg")
        // The request is answered elsewhere before Allow reaches the stand-in.
        Stand.call { api.raw("me/support-media/$request", "POST", objectOf("decision" to j("deny"))) }
        app.click("Allow")
        // Allow on a request that was already denied shows the expired message, and the server
        // keeps the denial.
        app.waitForText("This request expired. Refresh support access.")
        assertEquals("denied", state(request))
    }

    /** Support staff ask Ann for preview access (the stand-in's operator call). */
    private fun ask(reason: String) =
        Stand.operator(server, "support-requests", objectOf("email" to j("ann@example.test"), "reason" to j(reason))).getValue("id").jsonPrimitive.content

    private fun state(request: String) = synchronized(server.store) { server.store.support.getValue(request).state }

    /** Waits until the stored-originals action has run and the list is back. */
    private fun settled() = rule.waitUntil(20_000) { rule.onAllNodes(hasText("Refresh") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(text: String) = app.text(text).performScrollTo().performClick()

    /** Lets the host's clock run in 5 s steps, so the sheet's poll comes round, until the text shows. */
    private fun pollUntil(text: String, substring: Boolean = false) = rule.waitUntil(60_000) {
        // Each check advances the main looper by 5 s, so every attempt lets one poll interval
        // pass. The substring flag allows the text to match part of a longer message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }
}
