package com.jallador.phone

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.jallador.core.j
import com.jallador.core.objectOf
import com.jallador.stubs.StandInServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import javax.imageio.ImageIO
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Frames: pairing, the frame page, frame settings and syncing frames, driven through the app. */
@RunWith(RobolectricTestRunner::class)
class FramesTest {
    /**
     * Order 0 runs this before the order-1 activity rule, so the old Application and image loader
     * are dropped before the activity is created.
     */
    @get:Rule(order = 0) val fresh = Stand.freshApplication()
    @get:Rule(order = 1) val rule = Stand.activityRule()
    /**
     * Started anew in start for each test and stopped in stop, so no state carries from one test
     * to the next.
     */
    private lateinit var server: StandInServer
    /**
     * Lazy, so the driver is built on first use inside start, after both rules have launched the
     * activity.
     */
    private val app by lazy { AppDriver(rule) }
    /**
     * A getter, not a stored value: each read asks a ViewModelProvider on the current activity,
     * which returns the PhoneModel kept in that activity's ViewModelStore.
     */
    private val model get() = ViewModelProvider(rule.activity)[PhoneModel::class.java]
    /**
     * The test's own client, used for the tus PATCH and the /v1 calls in call, apart from the
     * app's client.
     */
    private val http = OkHttpClient()

    @Before fun start() {
        server = Stand.start()
        app.useServer(server.url)
        app.signIn("ann@example.test")
    }

    @After fun stop() = server.stop()

    private fun code(name: String, frameId: String? = null) = Stand.operator(server, "frames/pairing-code",
        objectOf(*listOfNotNull("name" to j(name), frameId?.let { "frameId" to j(it) }).toTypedArray()))
    /**
     * The target must be the one node that accepts text input and carries label among its texts.
     * The whole text is replaced, and onNode fails if no node or several nodes match.
     */
    private fun field(label: String, value: String) = rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)
    /**
     * Clicks a tag or a clickable text once it is enabled (a running refresh disables some), scrolling
     * it into view first when it sits in a scrolling column.
     */
    private fun tap(tagOrText: String) {
        // A test tag wins. Text is used only when no node has tagOrText as a tag, and then any
        // clickable node whose text contains it matches.
        val matcher = if (rule.onAllNodesWithTag(tagOrText).fetchSemanticsNodes().isNotEmpty()) hasTestTag(tagOrText)
            else hasText(tagOrText, substring = true) and hasClickAction()
        // Waits up to 20 s for a matching node to be enabled, because a click on a disabled node
        // does nothing.
        rule.waitUntil(20_000) { rule.onAllNodes(matcher and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // Scrolls only when a match sits under a scrollable ancestor, because performScrollTo
        // needs a scrolling parent. onNode still requires exactly one match.
        rule.onNode(matcher).apply { if (rule.onAllNodes(matcher and hasAnyAncestor(hasScrollAction())).fetchSemanticsNodes().isNotEmpty()) performScrollTo() }.performClick()
    }
    /**
     * Checks once, without waiting, so the tests use it for absence and inside waitUntil
     * conditions.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test fun pairsAFrameByCodeAndFollowsItToMemoriesDownloaded() {
        // Opening the pairing sheet and closing it again checks the scan path's fallback hint
        // before the code path is used.
        tap("Pair a frame")
        tap("Pair now")
        app.text("Use the pairing code if scanning is unavailable.")
        tap("Close")
        // One ready memory is in the library, so syncing existing memories has exactly one item:
        // hence "0 of 1 downloaded".
        memory("beach.png")
        val shown = code("Kitchen")
        val id = shown["frameId"]!!.jsonPrimitive.content
        enterCode(shown["code"]!!.jsonPrimitive.content, "Kitchen")
        app.text("Waiting for frame confirmation")
        // The frame confirms with syncExisting true, which turns the waiting sheet into the
        // syncing progress.
        Stand.operator(server, "frames/confirm", objectOf("code" to shown["code"]!!, "syncExisting" to j(true)))
        app.text("Syncing memories")
        app.text("0 of 1 downloaded")
        // The frame reports its downloads ready, so the count completes.
        Stand.operator(server, "frames/$id/downloads", objectOf("state" to j("ready")))
        app.text("Memories downloaded")
        app.tag("frame.$id")
    }

    @Test fun anUnknownCodeStartsNoPairingAndAnEndedPairingOffersANewCode() {
        enterCode("00000000", "Kitchen")
        app.text("That code isn't showing on any frame.")
        assertFalse(shows("Waiting for frame confirmation"))
        val shown = code("Kitchen")
        val id = shown["frameId"]!!.jsonPrimitive.content
        enterCode(shown["code"]!!.jsonPrimitive.content, "Kitchen")
        app.text("Waiting for frame confirmation")
        // The frame side ends the pairing while the app waits, so the sheet offers a new code.
        Stand.operator(server, "frames/$id/end")
        app.text("Pairing ended")
        tap("Get a new code")
        // The new code is asked for with the same frame id, so after confirming, Home shows
        // frame.$id and not a second frame.
        val again = code("Kitchen", id)
        tap("Enter pairing code")
        field("Eight-digit pairing code", again["code"]!!.jsonPrimitive.content)
        tap("Continue")
        app.text("Waiting for frame confirmation")
        // The confirm has no syncExisting, so the sheet reports only "Frame connected".
        Stand.operator(server, "frames/confirm", objectOf("code" to again["code"]!!))
        app.text("Frame connected")
        tap("Close")
        app.tag("frame.$id")
        assertFalse(shows("Frame connected"))
    }

    @Test fun framePageShowsTheFrameAndRunsTheOwnersActions() {
        memory("beach.png")
        val id = frame("Kitchen")
        // Bob joins by invitation and appears as a contributor, the role the page shows before it
        // is changed.
        join("bob@example.test", id)
        tap("frame.$id")
        app.text("Contributor · views own memories")
        tap("Access")
        tap("Contributor (send own memories)")
        tap("Helper (manage this frame)")
        tap("Continue")
        // Waits for both the model to go idle and the access sheet to close, so the reopened page
        // shows the saved role.
        rule.waitUntil(20_000) { !model.state.value.busy && !shows("Manage frame access") }
        tap("frame.$id")
        app.text("Helper · manages this frame")
        tap("Remove")
        rule.waitUntil(20_000) { !shows("bob@example.test") }
        // Continue here asks the frame to fetch Ann's existing memories.
        tap("Sync existing memories")
        tap("Continue")
        app.text("Existing memories are on their way to Kitchen.")
        tap("Close")
        app.text("beach.png")
        // The frame reports its downloads ready, so beach.png should move on the frame's page.
        Stand.operator(server, "frames/$id/downloads", objectOf("state" to j("ready")))
        tap("detail.close")
        tap("frame.$id")
        // Compares positions in the driver's text list; it holds once beach.png is listed after
        // the "Shown recently" heading.
        rule.waitUntil(20_000) { app.texts().run { indexOf("beach.png") > indexOf("Shown recently") } }
        tap("Unbind frame")
        // The unbind prompt takes the typed word UNBIND before Continue.
        field("Type UNBIND", "UNBIND")
        tap("Continue")
        app.text("No frames connected")
    }

    @Test fun frameSettingsSaveTheNamePlaybackWeatherAndCover() {
        memory("beach.png")
        // syncExisting true sends beach.png to the frame before its settings are opened.
        frame("Kitchen", syncExisting = true)
        tap("Edit settings")
        field("Frame name", "Hall")
        tap("Shuffle photos")
        tap("1 minute")
        // Typing "par" and searching must list Paris for the next tap.
        field("Find a place", "par")
        tap("Search")
        tap("Paris")
        tap("Frame cover · Automatic")
        tap("Photo")
        // Two Save buttons are on screen here. The one not tagged frame.save confirms the cover
        // step just opened, and onFirst picks the first if several match. The frame.save button
        // then saves the whole sheet.
        rule.onAllNodes(hasText("Save") and hasClickAction() and !hasTestTag("frame.save")).onFirst().performClick()
        tap("frame.save")
        // The sheet closes once the save and the frames' reload are done (while saving, a spinner
        // stands in for the Save button, so the button's absence alone doesn't tell).
        rule.waitUntil(20_000) { !shows("Frame settings") }
        app.text("Hall")
        // Reopening the sheet shows each saved value: the cover, name, shuffle, interval and
        // place.
        tap("Edit settings")
        app.text("Frame cover · Fixed photo")
        rule.onNode(hasSetTextAction() and hasText("Hall")).assertExists()
        rule.onNode(hasText("Shuffle photos") and isToggleable()).assertIsOn()
        rule.onNode(hasText("1 minute") and isSelectable()).assertIsSelected()
        app.text("Paris")
    }

    @Test fun leavingFrameSettingsWithUnsavedChangesAsksFirst() {
        frame("Kitchen")
        tap("Edit settings")
        // Closing an unchanged sheet asks nothing and leaves at once.
        tap("detail.close")
        rule.waitUntil(20_000) { !shows("Frame settings") }
        tap("Edit settings")
        field("Frame name", "Porch")
        tap("detail.close")
        // Keep editing must leave the typed name in place.
        tap("Keep editing")
        rule.onNode(hasSetTextAction() and hasText("Porch")).assertExists()
        tap("detail.close")
        // Discard drops the edit, so Home still reads Kitchen.
        tap("Discard")
        rule.waitUntil(20_000) { !shows("Frame settings") }
        app.text("Kitchen")
        assertFalse(shows("Porch"))
    }

    @Test fun choosesSyncingFramesWithinThePlansFrameLimit() {
        // Three frames on a plan whose limit is two.
        val ids = listOf("Kitchen", "Hall", "Porch").map { frame(it) }
        tap("Account")
        tap("active-frames.open")
        // Two of the three sync from the start; the tap below shows that Porch, the third, was the
        // one left out.
        app.text("2 of 2 frames selected")
        tap("active-frames.${ids[2]}")
        app.text("3 of 2 frames selected")
        app.text("Choose at most 2 frames.")
        // Above the limit, Save is disabled and the limit message shows.
        app.tag("active-frames.save").assertIsNotEnabled()
        // Deselecting Kitchen brings the count back to two, which enables Save.
        tap("active-frames.${ids[0]}")
        app.tag("active-frames.save").assertIsEnabled().performClick()
        rule.waitUntil(20_000) { !shows("Syncing frames") && !model.state.value.busy }
        // Read from the model's boot frames by id: Kitchen off, Hall and Porch on.
        assertEquals(listOf(false, true, true), ids.map { id -> model.state.value.boot!!.frames.first { it.id == id }.syncEnabled })
    }

    /**
     * The code path of the pairing sheet, with the code and a frame name typed in. The caller
     * checks how the sheet answers.
     */
    private fun enterCode(code: String, name: String) {
        tap("Pair a frame")
        tap("Enter pairing code")
        field("Eight-digit pairing code", code)
        field("Frame name", name)
        tap("Continue")
    }

    /** A frame paired into Ann's family through the stand-in, shown on Home. */
    private fun frame(name: String, syncExisting: Boolean = false): String {
        // The frame shows its code first, Ann then claims it through /v1 outside the screens, and
        // the frame confirms.
        val shown = code(name)
        call("frames/claim", objectOf("code" to shown["code"]!!, "name" to j(name)))
        Stand.operator(server, "frames/confirm", objectOf("code" to shown["code"]!!, "syncExisting" to j(syncExisting)))
        // The app learns of the new frame only on a refresh, which runs through the model's
        // action.
        model.action { model.refresh() }
        // Returns the frame id, but only after Home shows its tag.
        return shown["frameId"]!!.jsonPrimitive.content.also { app.waitForTag("frame.$it") }
    }

    /** Another account that joins the frame by an invitation its owner made. */
    private fun join(email: String, frameId: String) {
        val token = Stand.operator(server, "invitations", objectOf("frameId" to j(frameId)))["token"]!!
        val code = call("auth/otp", objectOf("email" to j(email)), null)["localCode"]!!
        // Verifying the code yields the account's access token, which the accept call below uses.
        val access = call("auth/verify", objectOf("email" to j(email), "code" to code), null)["accessToken"]!!.jsonPrimitive.content
        call("invitations/accept", objectOf("token" to token), access)
    }

    /** A ready photo in Ann's library, uploaded over the stand-in's tus protocol as the upload worker does. */
    private fun memory(name: String) {
        // An 8 by 8 all-black PNG, so every call produces the same bytes.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        // The SHA-256 of the bytes as lowercase hex, sent as the checksum with the grant.
        val sha = MessageDigest.getInstance("SHA-256").digest(png).joinToString("") { "%02x".format(it) }
        // The file name doubles as the idempotency key, and the space is the model's current
        // space.
        val grant = call("uploads", objectOf("idempotencyKey" to j(name), "spaceId" to j(model.state.value.spaceId), "filename" to j(name),
            "mime" to j("image/png"), "bytes" to j(png.size.toLong()), "checksum" to j(sha)))
        // One tus PATCH sends every byte from offset 0 with Ann's token, and the response is
        // closed unread.
        http.newCall(Request.Builder().url(grant["uploadUrl"]!!.jsonPrimitive.content).header("Authorization", "Bearer ${model.api.session!!.accessToken}")
            .header("Tus-Resumable", "1.0.0").header("Upload-Offset", "0").patch(png.toRequestBody("application/offset+octet-stream".toMediaType())).build()).execute().close()
        val id = grant["id"]!!.jsonPrimitive.content
        call("uploads/$id/complete")
        Stand.await { call("uploads/$id", method = "GET")["state"]!!.jsonPrimitive.content == "ready" }
    }

    /** A call to the stand-in's API as Ann (or [bearer]), off the app's own client, whose calls need the main thread. */
    private fun call(path: String, body: JsonObject = JsonObject(emptyMap()), bearer: String? = model.api.session!!.accessToken, method: String = "POST") =
        http.newCall(Request.Builder().url("${server.url}/v1/$path").apply { bearer?.let { header("Authorization", "Bearer $it") } }
            .method(method, body.takeIf { method != "GET" }?.toString()?.toRequestBody("application/json".toMediaType())).build())
            .execute().use { model.api.json.parseToJsonElement(it.body!!.string()).jsonObject.getValue("data").jsonObject }
}
