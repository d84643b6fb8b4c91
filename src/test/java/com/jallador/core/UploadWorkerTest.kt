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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UploadWorkerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = MockWebServer()

    @After fun stop() = server.shutdown()

    @Test fun resumesATusUploadFromTheServersOffset() = runBlocking {
        server.start()
        val api = Api(context)
        api.setBaseUrl(server.url("/").toString())
        api.session = Session("t1", "r1", User("ann"))
        val bytes = "0123456789".toByteArray()
        val file = File(context.filesDir, "uploads/u1.jpg").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        api.dao.insertUpload(PendingUpload("u1", "ann", "s1", "u1.jpg", "image/jpeg", 10, "sum", "[\"f1\"]", null, file.path,
            state = "failed", uploadOffset = 6))
        val tus = server.url("/tus/g1").toString()
        server.enqueue(MockResponse().setBody("""{"data":{"id":"g1","state":"uploading","uploadUrl":"$tus","chunkSize":4}}"""))
        server.enqueue(MockResponse().setHeader("Upload-Offset", "6"))
        server.enqueue(MockResponse().setResponseCode(204).setHeader("Upload-Offset", "10"))
        server.enqueue(MockResponse().setBody("""{"data":{"id":"g1","state":"processing"}}"""))

        val worker = TestListenableWorkerBuilder<UploadWorker>(context).setInputData(workDataOf("id" to "u1")).build()
        assertEquals(ListenableWorker.Result.success(), worker.doWork())

        assertEquals("/v1/uploads", server.takeRequest().path)
        assertEquals("HEAD", server.takeRequest().method)
        val patch = server.takeRequest()
        assertEquals("6", patch.getHeader("Upload-Offset"))
        assertArrayEquals("6789".toByteArray(), patch.body.readByteArray())
        assertEquals("/v1/uploads/g1/complete", server.takeRequest().path)
        val row = api.dao.upload("u1")!!
        assertEquals("processing", row.state)
        assertEquals(100, row.progress)
        assertFalse(file.exists())
    }
}
