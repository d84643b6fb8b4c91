package com.jallador.phone

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.jallador.core.j
import com.jallador.core.objectOf
import com.jallador.stubs.StandInServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** PhoneModel's rules through its own code against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class PhoneModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var server: StandInServer
    private lateinit var model: PhoneModel

    @Before fun start() {
        // A test WorkManager lets the import test read the unique work that staging schedules.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        server = Stand.start()
        model = PhoneModel(app)
        Stand.signIn(model, server, "ann@example.test")
    }

    @After fun stop() = server.stop()

    @Test fun loadFillsFramesAlbumsAndEntitlementForAnOwner() {
        // toString gives the JSON string with its quotes, which trim removes.
        val code = Stand.operator(server, "frames/pairing-code", objectOf("name" to j("Kitchen")))["code"].toString().trim('"')
        model.action { model.claimFrame(code, "Kitchen") }
        // The claim has to produce a pending pairing before the frame confirms it.
        Stand.await { model.pairing.value != null && !model.state.value.busy }
        Stand.operator(server, "frames/confirm", objectOf("code" to j(code)))
        // The album is made through the raw API, outside the model, so load must fetch it.
        runBlocking { model.api.raw("albums", "POST", objectOf("spaceId" to j(model.state.value.spaceId), "name" to j("Summer"))) }
        model.action { model.load() }
        Stand.await { !model.state.value.busy }
        val state = model.state.value
        assertEquals(listOf("Kitchen"), state.boot!!.frames.map { it.name })
        assertEquals(listOf("Summer"), state.albums.map { it.name })
        assertNotNull(state.entitlement)
    }

    @Test fun aResultArrivingAfterTheSpaceChangedIsDropped() {
        // Entitlement is cleared first, so a reply that slipped through would show as non-null.
        model.state.value = model.state.value.copy(entitlement = null)
        // The stand-in answers under its store's lock, so while the test holds it the reply comes
        // after the space changed (a quick reply could otherwise resume the action before the change).
        synchronized(server.store) {
            model.action { model.refreshEntitlement() }
            model.state.value = model.state.value.copy(spaceId = "another-space")
        }
        Stand.await { !model.state.value.busy }
        // Still null: the reply for the old space was not applied.
        assertNull(model.state.value.entitlement)
    }

    @Test fun submitPromptRunsOnlyWithTheRequiredConfirmation() {
        var runs = 0
        val prompt = Prompt("Delete account", listOf(Field("confirm", "Type DELETE")), requiredConfirmation = "DELETE") { runs++ }
        // Lowercase "delete" does not match DELETE, so the block does not run and the error asks
        // for the exact word.
        model.submitPrompt(prompt, mapOf("confirm" to "delete"), model.state.value)
        Stand.await { !model.state.value.busy }
        assertEquals(0, runs)
        assertEquals("Type DELETE to confirm.", model.state.value.error)
        model.submitPrompt(prompt, mapOf("confirm" to "DELETE"), model.state.value)
        Stand.await { runs == 1 && !model.state.value.busy }
    }

    @Test fun aStagedImportCreatesOneUploadPerFileAndSchedulesIt() {
        // Two cache files whose content is their own name.
        val files = listOf("a.jpg", "b.jpg").map { name -> File(app.cacheDir, name).apply { writeBytes(name.toByteArray()) } }
        // stage answers true when it accepts the files; the work that follows ends when preparing
        // is false.
        assertTrue(model.stage(files.map { Uri.fromFile(it) }, emptyList(), null))
        Stand.await { !model.state.value.preparing }
        val user = model.api.session!!.user.id
        // The pending uploads recorded for the signed-in user, one per staged file.
        val uploads = runBlocking { model.api.dao.pending(user) }
        assertEquals(setOf("a.jpg", "b.jpg"), uploads.map { it.filename }.toSet())
        uploads.forEach { upload ->
            assertTrue(File(upload.path).exists())
            // Each upload has unique work named upload- followed by its id.
            assertFalse(WorkManager.getInstance(app).getWorkInfosForUniqueWork("upload-${upload.id}").get().isEmpty())
        }
    }
}
