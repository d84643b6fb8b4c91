package com.jallador.phone

import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.jallador.core.Frame
import com.jallador.core.j
import com.jallador.core.objectOf
import com.jallador.stubs.StandInServer
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FilterInputStream
import java.time.Duration
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Uploads: the picker, an album, shares, progress and failures, driven through the running app. */
@RunWith(RobolectricTestRunner::class)
class UploadsTest {
    /**
     * Order 0, so it runs ahead of the WorkManager set-up and the activity launch.
     */
    @get:Rule(order = 0) val fresh = Stand.freshApplication()
    /** The test WorkManager is in place before the activity first asks for WorkManager. */
    @get:Rule(order = 1) val work = object : org.junit.rules.ExternalResource() {
        // With the test helper, constraints count as unmet until the test driver says otherwise,
        // so jobs wait in ENQUEUED; SynchronousExecutor then runs a freed job on the calling
        // thread.
        override fun before() = WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext(), Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }
    /**
     * Order 2: the activity launches only after the test WorkManager exists.
     */
    @get:Rule(order = 2) val rule = Stand.activityRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var server: StandInServer
    private lateinit var phone: AppDriver
    /**
     * A getter, so each use asks the provider of the current activity and gets that activity's
     * PhoneModel.
     */
    private val model get() = ViewModelProvider(rule.activity)[PhoneModel::class.java]

    @Before fun start() {
        server = Stand.start()
        // Every test starts with this account signed in against this test's own server.
        phone = AppDriver(rule).apply { useServer(server.url); signIn("ann@example.test") }
    }

    /** The test WorkManager (bound to this test's application) is dropped, as other tests start without one. */
    @After fun stop() {
        server.stop()
        // get() blocks until the cancellation is done, before the instance is dropped on the next
        // line.
        WorkManager.getInstance(app).cancelAllWork().result.get()
        androidx.work.impl.WorkManagerImpl.setDelegate(null)
    }

    @Test fun uploadsPickedPhotosToTheChosenFrame() {
        val frame = pairFrame("Kitchen")
        phone.text("Upload").performScrollTo().performClick()
        // onNode fails unless exactly one toggleable node matches; that one toggle must start
        // switched on.
        rule.onNode(isToggleable()).assertIsOn()
        phone.click("Upload to selected spaces")
        answerPicker(photos("beach.jpg", "cake.jpg"))
        // Waits for two receipts and two jobs, then frees the jobs to run.
        runUploads(2)
        await { uploads().all { it.state == "ready" } }
        await { memoryTiles() == 2 }
        // The frame's queue on the server must hold both picked files, matched by file name.
        assertEquals(setOf("beach.jpg", "cake.jpg"), queued(frame))
    }

    @Test fun cancellingTheImportWhileItCopiesLeavesNoReceipt() {
        pairFrame("Kitchen")
        val gate = CountDownLatch(1)
        val held = Uri.parse("content://com.example.gallery/held.jpg")
        // Each read blocks on the latch, so the import stays partway through copying this 1 MiB (1
        // shl 20 bytes) stream until the latch opens.
        shadowOf(app.contentResolver).registerInputStream(held, object : FilterInputStream(ByteArrayInputStream(ByteArray(1 shl 20))) {
            override fun read(b: ByteArray, off: Int, len: Int): Int { gate.await(); return super.read(b, off, len) }
        })
        phone.text("Upload").performScrollTo().performClick()
        phone.click("Upload to selected spaces")
        answerPicker(listOf(held))
        // Waits until the progress text shows the copy has started and is held.
        phone.text("Copying 1 of 1: held.jpg")
        phone.click("Cancel import")
        // Opened only after the cancel, so the copy resumes and the app must still drop what it
        // wrote.
        gate.countDown()
        // list() gives null for a missing folder, so a folder that is absent counts as empty too.
        await { File(app.filesDir, "uploads").list().isNullOrEmpty() && File(app.filesDir, "preparations").list().isNullOrEmpty() }
        assertEquals(emptyList<Any>(), uploads())
    }

    @Test fun uploadsIntoAnOpenAlbum() {
        model.action {
            // The album is made through the app's API inside an action, then the model reloads its
            // albums.
            model.api.raw("albums", "POST", objectOf("spaceId" to j(model.state.value.spaceId), "name" to j("Summer")))
            model.refreshAlbums()
        }
        phone.click("Memories")
        phone.click("Albums")
        await { !model.state.value.busy }
        phone.click("Open")
        await { !model.state.value.busy }
        phone.click("Upload to album")
        phone.click("Upload to selected spaces")
        answerPicker(photos("sea.jpg", "sand.jpg"))
        runUploads(2)
        await { uploads().all { it.state == "ready" } }
        phone.click("Open")
        await { memoryTiles() == 2 }
        // Maps each receipt's albumId to an album name; the distinct names must be just "Summer",
        // so both uploads went to that album.
        assertEquals(listOf("Summer"), uploads().map { upload -> model.state.value.albums.first { it.id == upload.albumId }.name }.distinct())
    }

    @Test fun sharedFilesAreUploadedToTheTickedFramesOrDiscarded() {
        val frame = pairFrame("Kitchen")
        share(photos("shared-1.jpg", "shared-2.jpg"))
        // Waits until the share screen is showing.
        phone.text("Upload to selected spaces")
        rule.onNode(isToggleable()).assertIsOn()
        phone.click("Upload to selected spaces")
        runUploads(2)
        await { uploads().all { it.state == "ready" } }
        // No activity was started for a result: a share skips the photo picker.
        assertNull(shadowOf(rule.activity).nextStartedActivityForResult)
        assertEquals(setOf("shared-1.jpg", "shared-2.jpg"), queued(frame))
        // Cancelling discards the shared files; signed out, a share opens nothing.
        share(photos("other.jpg"))
        phone.click("Cancel")
        // Cancelling empties the activity's pending shares at once.
        assertTrue(rule.activity.shares.isEmpty())
        await { !model.state.value.busy }
        phone.click("Account")
        phone.text("Sign out").performScrollTo().performClick()
        phone.waitForTag("login.email")
        share(photos("later.jpg"))
        // Signed out, the share screen's button never appears.
        assertTrue(phone.texts().none { it == "Upload to selected spaces" })
    }

    @Test fun aFailedUploadShowsItsErrorRetryFinishesItAndForgetRemovesIt() {
        // The operator turns processing off, so both uploads end up failed.
        Stand.operator(server, "processing", objectOf("available" to j(false)))
        // Staged through the model, without the picker.
        model.stage(photos("one.jpg", "two.jpg"), emptyList(), null)
        runUploads(2)
        await { uploads().all { it.state == "failed" } }
        // Sorted by file name, so one is one.jpg and two is two.jpg.
        val (one, two) = uploads().sortedBy { it.filename }
        phone.click("Memories")
        // The tile shows the server's error code as text.
        inTile(one.id, hasText("processing_unavailable", substring = true)).assertExists()
        // The tile's progress bar is full (1 of 0..1) although processing failed.
        inTile(one.id, hasProgressBarRangeInfo(ProgressBarRangeInfo(1f, 0f..1f))).assertExists()
        Stand.operator(server, "processing", objectOf("available" to j(true)))
        // Processing is back on before this Retry, so the upload can reach ready.
        inTile(one.id, hasText("Retry")).performClick()
        await { uploads().first { it.id == one.id }.state == "ready" }
        await { memoryTiles() == 1 }
        inTile(two.id, hasText("Retry")).assertExists()
        inTile(two.id, hasText("Forget")).performClick()
        // Forget asks for confirmation; this confirms it.
        phone.click("Forget upload")
        await { uploads().none { it.id == two.id } }
    }

    @Test fun cloudCleanupPendingIsRetriedUntilTheServerAnswers() {
        // A receipt retired while the server could not be reached leaves its cloud cancel owed.
        model.stage(photos("left.jpg"), emptyList(), null)
        await { uploads().size == 1 }
        val left = uploads().single()
        // Retiring and then removing the receipt leaves only the owed cloud cancel behind.
        runBlocking { model.api.dao.retireUpload(left); model.api.dao.removeUpload(left.id) }
        phone.click("Account")
        phone.text("Cloud cleanup pending: 1")
        // The port is kept so the server can come back at the same URL the app uses.
        val port = server.port
        server.stop()
        phone.click("Retry cloud cleanup")
        await { !model.state.value.busy }
        // With the server down the retry fails and the count stays at 1.
        phone.text("Cloud cleanup pending: 1")
        server.start(port)
        phone.click("Retry cloud cleanup")
        await { phone.texts().none { it.startsWith("Cloud cleanup pending") } }
        // The assertion expects the cancelled key to be the receipt's user id and its id, joined
        // by "|".
        assertTrue("${left.userId}|${left.id}" in server.store.cancelledKeys)
    }

    /** Two files the test writes, opened by the app through their file URIs. */
    private fun photos(vararg names: String) =
        names.map { name -> Uri.fromFile(File(app.cacheDir, name).apply { writeBytes("$name ".repeat(2000).toByteArray()) }) }

    /** The host answers the photo picker the app started with these items. */
    private fun answerPicker(uris: List<Uri>) {
        // The last activity the app started for a result, taken as the picker request.
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        // The first URI makes the ClipData and the rest are added as items, so the list must not
        // be empty.
        val result = Intent().apply { clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } } }
        // Answered with the request's own intent, so the result reaches the callback that asked
        // for it.
        shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, result)
    }

    /** Another app shares the files into the running (single-task) activity. */
    private fun share(uris: List<Uri>) {
        // One file goes as ACTION_SEND with a single stream extra; more go as ACTION_SEND_MULTIPLE
        // with an ArrayList of streams.
        val intent = if (uris.size == 1) Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris[0])
            else Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
        rule.runOnUiThread {
            // The launch intent is put back: ActivityScenario finds its activity by that intent.
            val launch = rule.activity.intent
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, intent.setType("image/jpeg"))
            rule.activity.intent = launch
        }
        // Lets the UI react to the new intent before the caller looks at the screen.
        rule.waitForIdle()
    }

    /** A frame shows a code, the app's account claims it and the frame confirms; Home then lists it. */
    private fun pairFrame(name: String): Frame {
        // The operator call makes the frame show a pairing code and returns it.
        val code = Stand.operator(server, "frames/pairing-code", objectOf("name" to j(name))).getValue("code").jsonPrimitive.content
        model.action { model.api.raw("frames/claim", "POST", objectOf("code" to j(code), "name" to j(name))) }
        // The claim must finish before the frame confirms it.
        await { !model.state.value.busy }
        Stand.operator(server, "frames/confirm", objectOf("code" to j(code)))
        // Reloads frames so model.frames holds the newly bound frame.
        model.action { model.refreshFrames() }
        phone.waitForText(name)
        // single fails unless exactly one frame has this name.
        return model.frames.single { it.name == name }
    }

    /** The device is online: WorkManager runs each upload job once its receipt is there. */
    private fun runUploads(count: Int) {
        val work = WorkManager.getInstance(app)
        // A lambda, so every call reads the receipts and their unique "upload-<id>" work again.
        val jobs = { uploads().flatMap { work.getWorkInfosForUniqueWork("upload-${it.id}").get() } }
        // Waits until both the receipts and their jobs number exactly count.
        await { uploads().size == count && jobs().size == count }
        // Only ENQUEUED jobs are waiting on constraints; marking them met runs each one at once on
        // this thread.
        jobs().filter { it.state == WorkInfo.State.ENQUEUED }.forEach { WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(it.id) }
    }

    /** The frame's queue as the app loads it (through an action: a blocking call would hold the main thread the app's calls resume on). */
    private fun queued(frame: Frame): Set<String> {
        var names: Set<String>? = null
        // The action fills names once the queue has loaded; await polls until it is set.
        model.action { names = model.frameQueue(frame).map { it.filename }.toSet() }
        await { names != null }
        return names!!
    }

    /**
     * Reads the app's local upload receipts, blocking the test thread.
     */
    private fun uploads() = runBlocking { model.api.dao.allUploads() }

    /**
     * Counts nodes whose test tag starts with "memory."; zero matches give 0 rather than failing.
     */
    private fun memoryTiles() = rule.onAllNodes(SemanticsMatcher("a memory tile") {
        it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("memory.") == true
    }).fetchSemanticsNodes().size

    /**
     * Matches only nodes inside the tile tagged with this upload's id.
     */
    private fun inTile(id: String, matcher: SemanticsMatcher) = rule.onNode(matcher and hasAnyAncestor(hasTestTag("upload.$id")))

    /** Waits while the app's main-thread loops (their delays included) and its effects keep running. */
    private fun await(condition: () -> Boolean) = rule.waitUntil(30_000) {
        // Each poll runs the main looper's due work and 100 ms of its delayed posts before
        // checking the condition.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        condition()
    }
}
