/*
 * Tests family spaces and invitations. Each test signs accounts in and out of one activity with
 * signIn. Frames and invitations are built partly through operator calls to the server and partly
 * through the app's own Api. Both the screen and server.store are checked. Because signIn logs out
 * through the model when a session already exists, two accounts can act in turn within one test.
 * An OkHttpClient fetches the invitation page and sends upload bytes, as a browser or an upload
 * client would.
 */
package com.jallador.phone

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.jallador.core.j
import com.jallador.core.objectOf
import com.jallador.stubs.StandInServer
import com.jallador.stubs.sha256Hex
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Family spaces and invitations, driven through the running app against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class FamilyTest {
    @get:Rule(order = 0) val fresh = Stand.freshApplication()
    @get:Rule(order = 1) val rule = Stand.activityRule()
    private val app = AppDriver(rule)
    /**
     * Started when the test instance is built and stopped in stop() after each test.
     */
    private val server: StandInServer = Stand.start()
    private val http = OkHttpClient()
    private val model get() = ViewModelProvider(rule.activity)[PhoneModel::class.java]

    @After fun stop() = server.stop()

    /** Clicks a control, which may sit below the fold of a scrolling page or dialog. */
    private fun tap(text: String) {
        val node = app.text(text)
        // Scrolling can fail when the node has no scrollable parent; that failure is ignored and
        // the click still happens.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /**
     * Checks once, without waiting, so it suits asserting that something is absent.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun signIn(email: String): PhoneModel {
        // A non-null boot means a session is active, so the model logs out and the test waits for
        // the sign-in page. Otherwise this is the first sign-in, and the server address is set
        // first.
        if (model.state.value.boot != null) {
            rule.runOnUiThread { model.logout() }
            app.waitForTag("login.email")
        } else app.useServer(server.url)
        app.signIn(email)
        // The model keeps loading after sign-in; waiting for it to be idle keeps later reads of
        // its state from seeing data that is only half loaded.
        Stand.await { !model.state.value.busy }
        return model
    }

    /** The signed-in owner pairs a frame as the frame device and its owner would. */
    private fun pair(name: String): String {
        val api = model.api
        // The frame side asks the operator for a pairing code. The signed-in user claims it
        // through the app's Api, and the operator's confirmation returns the frame id. The model
        // then refreshes its frames so the new name appears.
        val code = Stand.operator(server, "frames/pairing-code", objectOf("name" to j(name))).getValue("code").jsonPrimitive.content
        Stand.call { api.raw("frames/claim", "POST", objectOf("code" to j(code), "name" to j(name))) }
        val frame = Stand.operator(server, "frames/confirm", objectOf("code" to j(code))).getValue("frameId").jsonPrimitive.content
        rule.runOnUiThread { model.action { model.refreshFrames() } }
        app.waitForText(name)
        return frame
    }

    /** The invitation link the open invitation dialog shows once it is ready. */
    private fun createdLink(): String {
        tap("Create link")
        app.waitForText("Invitation link ready")
        // single() requires exactly one shown text to be an invitation URL on this server.
        return app.texts().single { it.startsWith("${server.url}/invite/") }
    }

    /**
     * The invitation id is the link's last path segment; for example, abc in <url>/invite/abc.
     */
    private fun role(link: String) = synchronized(server.store) { server.store.invitations.getValue(link.substringAfterLast('/')).role }

    @Test fun ownerInvitesAHelperWhoMayInviteContributorsOnly() {
        signIn("ann@example.test")
        pair("Kitchen")
        tap("Invite family")
        tap("Helper (manage this frame)")
        val link = createdLink()
        // The Helper choice is stored as the admin role on the server.
        assertEquals("admin", role(link))
        tap("Copy link")
        app.waitForText("Copied")
        assertEquals(link, rule.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString())
        tap("Share link")
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // Share opens a chooser whose inner intent carries the same link as its text.
        assertEquals(link, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
        tap("Done")

        // Bob opens the shared link: the browser shows the invitation page, whose link opens the app.
        signIn("bob@example.test")
        val page = http.newCall(Request.Builder().url(link).build()).execute().use { it.body!!.string() }
        // The first href on the page that matches the pattern is opened as a VIEW intent, as
        // tapping it in a browser would do.
        app.open(Uri.parse(Regex("href=\"(skyzoo://[^\"]+)\"").find(page)!!.groupValues[1]))
        app.waitForText("Helper · See memories")
        // Joining through the admin invitation gives the second account the Helper role on
        // Kitchen.
        rule.onNodeWithText("Join").performClick()
        app.waitForText("Codes accepted")
        app.waitForText("Kitchen")
        // The snackbar lies over the Home actions until it goes.
        rule.waitUntil(20_000) { !shown("Codes accepted") }

        tap("Invite family")
        app.waitForText("Invite a contributor to send memories to this frame.")
        // A helper can only invite contributors: the helper option is gone, and the server records
        // the contributor role.
        assertTrue(!shown("Helper (manage this frame)"))
        assertEquals("contributor", role(createdLink()))
    }

    @Test fun joinsByAPastedLinkAfterAnUnknownCode() {
        signIn("ann@example.test")
        val kitchen = pair("Kitchen")
        // An invitation created by the operator without a role; the join dialog later shows it as
        // Contributor.
        val link = Stand.operator(server, "invitations", objectOf("frameId" to j(kitchen))).getValue("url").jsonPrimitive.content
        signIn("bob@example.test")
        tap("Join a family")
        val field = app.text("Invitation link or code")
        // An unknown code is refused, and the dialog stays open for another try.
        field.performTextReplacement("no-such-invitation")
        rule.onNodeWithText("Continue").performClick()
        app.waitForText("That invitation isn't valid.")
        // The link is pasted with surrounding spaces and a newline, and it must still be accepted.
        field.performTextReplacement("  $link\n")
        rule.onNodeWithText("Continue").performClick()
        listOf("Ann's family", "Kitchen", "Contributor · Send photos and see your own contributions.").forEach { app.waitForText(it) }
        rule.onNodeWithText("Join").performClick()
        app.waitForText("Codes accepted")
        assertTrue(!shown("Invitation link or code"))
        app.waitForText("Kitchen")
        // The frame in the joined space must be the Kitchen frame paired above.
        assertEquals(kitchen, model.state.value.boot!!.frames.single { it.spaceId == model.state.value.spaceId }.id)
    }

    @Test fun switchingFamilySpacesShowsOnlyThatSpace() {
        val ann = signIn("ann@example.test")
        val kitchen = pair("Kitchen")
        // Uploaded while the first account is signed in, into its current space and targeting
        // Kitchen.
        val memory = upload(ann, kitchen)
        // An admin invitation, so the second account can see the first account's memories once it
        // joins.
        val link = Stand.operator(server, "invitations", objectOf("frameId" to j(kitchen), "role" to j("admin"))).getValue("url").jsonPrimitive.content
        val bob = signIn("bob@example.test")
        // Joins directly through the model instead of the dialog, since this test is about
        // switching spaces.
        rule.runOnUiThread { bob.action { bob.joinFamily(link) } }
        app.waitForText("Kitchen")

        fun memoryShown() = rule.onAllNodesWithTag("memory.$memory").fetchSemanticsNodes().isNotEmpty()
        fun switchTo(name: String) {
            app.click("space.menu")
            app.waitForText(name)
            rule.onNodeWithText(name).performClick()
            // Space switching reloads through the model, so checks wait for it to be idle.
            Stand.await { !bob.state.value.busy }
        }
        app.click("Memories")
        rule.waitUntil(20_000) { memoryShown() }
        switchTo("Bob's family")
        rule.waitForIdle()
        // In the second account's own space, the shared memory must not appear.
        assertTrue(!memoryShown())
        app.click("Home")
        app.waitForText("No frames connected")
        assertTrue(!shown("Kitchen"))
        app.click("Account")
        app.waitForText("Stored originals")

        switchTo("Ann's family")
        // The storage line shown in the account's own space goes away after switching to the
        // joined space.
        rule.waitUntil(20_000) { !shown("Stored originals") }
        app.click("Memories")
        rule.waitUntil(20_000) { memoryShown() }
    }

    /** The owner uploads a file to a frame over the stand-in's upload calls; gives the memory's id. */
    private fun upload(model: PhoneModel, frame: String): String {
        // Requests an upload grant with a random idempotency key, the byte count, a SHA-256
        // checksum and the frame as its target. The bytes go in a single tus PATCH at offset 0
        // with the session's bearer token. The upload is then marked complete, and the method
        // waits for the server to attach an asset id, which it returns.
        val api = model.api
        val bytes = "a short clip".toByteArray()
        val body = objectOf("idempotencyKey" to j(UUID.randomUUID().toString()), "bytes" to j(bytes.size.toLong()),
            "checksum" to j(sha256Hex(bytes)), "spaceId" to j(model.state.value.spaceId), "filename" to j("clip.mp4"),
            "mime" to j("video/mp4"), "targets" to JsonArray(listOf(j(frame))))
        val grant = Stand.call { api.raw("uploads", "POST", body) }.jsonObject
        val id = grant.getValue("id").jsonPrimitive.content
        http.newCall(Request.Builder().url(grant.getValue("uploadUrl").jsonPrimitive.content)
            .header("Authorization", "Bearer ${api.session!!.accessToken}").header("Upload-Offset", "0").header("Tus-Resumable", "1.0.0")
            .patch(bytes.toRequestBody("application/offset+octet-stream".toMediaType())).build()).execute().close()
        Stand.call { api.raw("uploads/$id/complete", "POST") }
        // The asset id is set after completion, not at once, so the method waits for it before
        // reading it.
        Stand.await { synchronized(server.store) { server.store.uploads.getValue(id).assetId } != null }
        return synchronized(server.store) { server.store.uploads.getValue(id).assetId!! }
    }
}
