/*
 * Drives UploadWorker against a MockWebServer whose replies are queued in the order the worker
 * asks for them: the upload grant, a HEAD for the server's offset, PATCH chunks, then complete.
 * Each test stages a pending upload row plus a local file and runs the worker with the row's id as
 * input. It then checks the recorded requests, the row left in the DAO and whether the local copy
 * survives. Each test starts the server, and stop() shuts it down afterwards.
 */
package com.jallador.core

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UploadWorkerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = MockWebServer()

    /**
     * Runs after every test, so each test's queued replies and recorded requests stay with that
     * test.
     */
    @After fun stop() = server.shutdown()

    @Test fun resumesATusUploadFromTheServersOffset() = runBlocking {
        server.start()
        val api = Api(context)
        api.setBaseUrl(server.url("/").toString())
        api.session = Session("t1", "r1", User("ann"))
        val bytes = "0123456789".toByteArray()
        val file = File(context.filesDir, "uploads/u1.jpg").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        // The row is marked failed at offset 6, so the job is expected to resume rather than start
        // over.
        api.dao.insertUpload(PendingUpload("u1", "ann", "s1", "u1.jpg", "image/jpeg", 10, "sum", "[\"f1\"]", null, file.path,
            state = "failed", uploadOffset = 6))
        val tus = server.url("/tus/g1").toString()
        server.enqueue(MockResponse().setBody("""{"data":{"id":"g1","state":"uploading","uploadUrl":"$tus","chunkSize":4}}"""))
        // The HEAD reply sets the resume point. With 10 bytes and a chunkSize of 4, a single PATCH
        // from offset 6 covers the last four bytes.
        server.enqueue(MockResponse().setHeader("Upload-Offset", "6"))
        server.enqueue(MockResponse().setResponseCode(204).setHeader("Upload-Offset", "10"))
        server.enqueue(MockResponse().setBody("""{"data":{"id":"g1","state":"processing"}}"""))

        val worker = TestListenableWorkerBuilder<UploadWorker>(context).setInputData(workDataOf("id" to "u1")).build()
        assertEquals(ListenableWorker.Result.success(), worker.doWork())

        // Requests go to /v1/ paths even though the base URL is the server root.
        assertEquals("/v1/uploads", server.takeRequest().path)
        assertEquals("HEAD", server.takeRequest().method)
        val patch = server.takeRequest()
        assertEquals("6", patch.getHeader("Upload-Offset"))
        assertArrayEquals("6789".toByteArray(), patch.body.readByteArray())
        assertEquals("/v1/uploads/g1/complete", server.takeRequest().path)
        // Once complete is accepted, the row reads processing at 100 percent and the staged file
        // is deleted.
        val row = api.dao.upload("u1")!!
        assertEquals("processing", row.state)
        assertEquals(100, row.progress)
        assertFalse(file.exists())
    }

    /** A staged 10-byte original u1 of ann, and its job. */
    private fun staged(api: Api): Pair<File, () -> ListenableWorker.Result> {
        server.start()
        api.setBaseUrl(server.url("/").toString())
        api.session = Session("t1", "r1", User("ann"))
        val file = File(context.filesDir, "uploads/u1.jpg").apply { parentFile!!.mkdirs(); writeBytes("0123456789".toByteArray()) }
        runBlocking { api.dao.insertUpload(PendingUpload("u1", "ann", "s1", "u1.jpg", "image/jpeg", 10, "sum", "[]", null, file.path)) }
        // Each call builds a fresh worker for id u1, so a test can run the job several times
        // against newly queued replies.
        val worker = { runBlocking { TestListenableWorkerBuilder<UploadWorker>(context).setInputData(workDataOf("id" to "u1")).build().doWork() } }
        return file to worker
    }

    @Test fun aFailedChunkKeepsItsOffsetAndARefusedOneResumesFromTheServersOffset() = runBlocking {
        val api = Api(context)
        val (_, run) = staged(api)
        val grant = """{"data":{"id":"g1","state":"uploading","uploadUrl":"${server.url("/tus/g1")}","chunkSize":4}}"""
        // The first chunk lands, the second fails: the job retries with the first chunk's offset saved.
        server.enqueue(MockResponse().setBody(grant))
        server.enqueue(MockResponse().setHeader("Upload-Offset", "0"))
        server.enqueue(MockResponse().setResponseCode(204).setHeader("Upload-Offset", "4"))
        server.enqueue(MockResponse().setResponseCode(500))
        // The 500 on the second chunk makes the job ask for a retry instead of failing. Four of
        // ten bytes stored gives progress 40.
        assertEquals(ListenableWorker.Result.retry(), run())
        assertEquals(4L to 40, api.dao.upload("u1")!!.let { it.uploadOffset to it.progress })
        // Resumed from there, the server refuses the chunk (409): its offset moved on, and the next run follows it.
        server.enqueue(MockResponse().setBody(grant))
        server.enqueue(MockResponse().setHeader("Upload-Offset", "4"))
        server.enqueue(MockResponse().setResponseCode(409))
        assertEquals(ListenableWorker.Result.retry(), run())
        // On the third run the HEAD reports 8, so only 89 remains and one PATCH finishes the
        // upload.
        server.enqueue(MockResponse().setBody(grant))
        server.enqueue(MockResponse().setHeader("Upload-Offset", "8"))
        server.enqueue(MockResponse().setResponseCode(204).setHeader("Upload-Offset", "10"))
        server.enqueue(MockResponse().setBody("""{"data":{"id":"g1","state":"processing"}}"""))
        assertEquals(ListenableWorker.Result.success(), run())
        // Nothing was taken from the server earlier, so draining requestCount requests yields
        // every request of all three runs in order. The 4567 chunk appears twice because the
        // refused attempt is recorded too.
        val patches = (1..server.requestCount).map { server.takeRequest() }.filter { it.method == "PATCH" }
        assertEquals(listOf("0" to "0123", "4" to "4567", "4" to "4567", "8" to "89"), patches.map { it.getHeader("Upload-Offset") to it.body.readUtf8() })
    }

    @Test fun aGrantAnsweredUploadCancelledDeletesTheLocalCopy() = runBlocking {
        val api = Api(context)
        val (file, run) = staged(api)
        // A 410 with error code upload_cancelled on the grant ends the job with success, but
        // removes both the row and the staged file.
        server.enqueue(MockResponse().setResponseCode(410).setBody("""{"error":{"code":"upload_cancelled","message":"This upload was cancelled."}}"""))
        assertEquals(ListenableWorker.Result.success(), run())
        assertFalse(file.exists())
        assertNull(api.dao.upload("u1"))
    }
}
