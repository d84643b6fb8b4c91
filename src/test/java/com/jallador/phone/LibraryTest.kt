package com.jallador.phone

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.provider.OpenableColumns
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.IntentCompat
import androidx.core.view.children
import androidx.media3.ui.PlayerView
import java.io.File
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The library and the memory page, driven through the running app against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    /**
     * Order 0 runs before the activity rule, so the activity gets a fresh Application and image
     * loader.
     */
    @get:Rule(order = 0) val fresh = Stand.freshApplication()
    @get:Rule(order = 1) val rule = Stand.activityRule()
    /**
     * Started at construction; JUnit makes a new instance for each test, so each test has its own
     * server.
     */
    private val server = Stand.start()
    private val app = AppDriver(rule)
    /**
     * Ann's token from outside the app, fetched on first use and then kept for the test.
     */
    private val ann by lazy { Stand.token(server, "ann@example.test") }
    /**
     * The family space Ann owns, where her uploads go.
     */
    private val space by lazy { Stand.space(server, ann) }

    @After fun stop() = server.stop()

    /**
     * Called only after a test's server state is in place, so the first screen already shows that
     * data.
     */
    private fun signIn() {
        app.useServer(server.url)
        app.signIn("ann@example.test")
        app.click("Memories")
    }

    private val bob by lazy { Stand.token(server, "bob@example.test") }

    /** A memory Ann sent to Bob's frame: her contribution to another family. */
    private fun contribution(): String {
        // Bob owns the frame and the space. Ann joins the frame and uploads into Bob's space with
        // his frame as target, so the memory lives in Bob's family but was sent by Ann.
        val frame = Stand.frame(server, bob, "Bob's frame")
        Stand.join(server, ann, frame)
        return Stand.upload(server, ann, Stand.space(server, bob), "gift.png", Stand.png(99), targets = listOf(frame))
    }

    private fun asset(id: String) = Stand.v1(server, ann, "GET", "assets/$id").jsonObject
    private fun text(value: JsonObject, name: String) = value.getValue(name).jsonPrimitive.content

    @Test fun browsesPagesWithThumbnailsContributionsAndTrash() {
        // 32 uploads, of which one is trashed below. That leaves 31 in the library, one more than
        // the first page of 30.
        val memories = (0..31).map { Stand.upload(server, ann, space, "m$it.png", Stand.png(it)) }
        Stand.v1(server, ann, "DELETE", "assets/${memories[0]}")
        val gift = contribution()

        signIn()
        app.waitForTag("memory.${memories.last()}")
        // Scrolls the grid to its footer, whose count shows how many memories have loaded.
        rule.onNodeWithTag("memories.grid").performScrollToNode(hasText("memories loaded", substring = true))
        app.text("30 memories loaded")
        // The more button loads the rest, so the footer reaches 31.
        app.click("memories.more")
        rule.onNodeWithTag("memories.grid").performScrollToNode(hasText("31 memories loaded"))
        // Thumbnails come through Coil's ThumbnailFetcher into its disk cache.
        val cache = File(rule.activity.cacheDir, "memory-thumbnails")
        // Waits for a non-empty cache file whose name ends in .1, which shows that a thumbnail was
        // written to disk.
        rule.waitUntil(20_000) { cache.listFiles().orEmpty().any { it.name.endsWith(".1") && it.length() > 0 } }

        app.press("Deleted memories")
        app.waitForTag("memory.${memories[0]}")
        // The trash lists memories[0] but not a live memory.
        assertTrue(app.gone("memory.${memories[1]}"))

        app.click("Account")
        rule.onNodeWithText("My contributions").performScrollTo().performClick()
        app.waitForTag("memory.$gift")
        // The contributions list shows Ann's gift in Bob's space, and none of her own library.
        assertTrue(app.gone("memory.${memories.last()}"))
    }

    @Test fun memoryPageChangesShowOnTheStandInAndAfterReopening() {
        val frame = Stand.frame(server, ann, "Kitchen")
        val photo = Stand.upload(server, ann, space, "beach.png", Stand.png(1))
        // 4096 counting-up bytes labelled video/mp4. Only the player's media URI is checked, not
        // playback.
        val video = Stand.upload(server, ann, space, "clip.mp4", ByteArray(4096) { it.toByte() }, "video/mp4")
        signIn()

        app.openMemory(video)
        // Holds once some PlayerView's current item points at the video's display URL.
        rule.waitUntil(20_000) { players().any { it.player?.currentMediaItem?.localConfiguration?.uri.toString().contains("/media/asset/$video/display") } }
        app.click("detail.close")

        app.openMemory(photo)
        app.text("No active frame deliveries.")
        // Sends the photo to the frame; the refresh below shows that the frame has not downloaded
        // it yet.
        app.tap("asset.frame.send.$frame")
        app.press("Refresh delivery")
        app.text("Waiting for download · Online")
        // The frame reports its downloads, so the next refresh reads "Downloaded".
        Stand.operator(server, "frames/$frame/downloads")
        app.press("Refresh delivery")
        app.text("Downloaded · Online")
        app.press("Remove")
        rule.waitUntil(20_000) { Stand.v1(server, ann, "GET", "assets/$photo/delivery").jsonArray.isEmpty() }
        app.press("Refresh delivery")
        app.text("No active frame deliveries.")

        app.press("Edit caption")
        app.answer("Caption", "At the beach")
        // The caption must reach the server, and reopening must show it.
        rule.waitUntil(20_000) { text(asset(photo), "caption") == "At the beach" }
        app.openMemory(photo)
        app.text("At the beach")

        app.press("Delete…")
        app.answer("Type DELETE", "DELETE")
        // The photo must be trashed on the server and also gone from the library grid.
        rule.waitUntil(20_000) { text(asset(photo), "state") == "trashed" && app.gone("memory.$photo") }
        app.press("Deleted memories")
        app.openMemory(photo)
        app.press("Restore")
        // Restoring sets the server state back to ready, and the memory returns to All memories.
        rule.waitUntil(20_000) { text(asset(photo), "state") == "ready" }
        app.press("All memories")
        app.waitForTag("memory.$photo")
    }

    @Test fun aContributorSeesWithdrawOnlyAndWithdrawingRemovesTheMemory() {
        val gift = contribution()
        signIn()
        app.click("Account")
        rule.onNodeWithText("My contributions").performScrollTo().performClick()
        app.openMemory(gift)

        app.text("Withdraw…")
        app.text("Download original")
        // None of the owner's actions may show for a contribution; each assert names the label
        // that failed.
        listOf("Delete…", "Move to trash", "Edit caption", "Settings").forEach { assertTrue(it, app.gone(it)) }
        app.press("Withdraw…")
        app.answer("Type DELETE", "DELETE")
        // Withdrawal is checked in two places: Bob's space must have no items left, and the memory
        // must be gone from Ann's screen.
        rule.waitUntil(20_000) { Stand.v1(server, bob, "GET", "assets?spaceId=${Stand.space(server, bob)}").jsonObject.getValue("items").jsonArray.isEmpty() && app.gone("memory.$gift") }
    }

    /**
     * Native graphics make the preview draw real pixels for sampling.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun cropSheetSavesThePresentationAndReopensWithIt() {
        val frame = Stand.frame(server, ann, "Kitchen")
        // A 160 by 90 photo, about 1.78 wide, is wider than the frame's 1.6, so "Complete photo"
        // leaves bands above and below it.
        val photo = Stand.upload(server, ann, space, "wide.png", Stand.png(2, 160, 90))
        signIn()
        app.openMemory(photo)
        openCrop(frame)
        app.waitForTag("crop.preview")
        // The wide photo is whole in the box, black above and below, then it fills the box.
        app.press("Complete photo")
        // After drop(4), the order is left, right, top, bottom middles. The sides touch the photo,
        // and the top and bottom fall in the black bands.
        assertEquals(listOf("photo", "photo", "black", "black"), preview().drop(4))
        app.press("Fill screen")
        // Moves the horizontal focus to 0.8 through the slider's SetProgress action.
        rule.onNodeWithTag("crop.horizontal").performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(0.8f) }
        // With Fill screen, all four corners lie on the photo.
        assertEquals(List(4) { "photo" }, preview().take(4))
        rule.onNodeWithText("Caption").performTextReplacement("Sunset")
        app.press("Save")
        val path = "frames/$frame/assets/$photo/presentation"
        // Waits until the saved presentation reads fit cover, then checks its x and caption.
        rule.waitUntil(20_000) { Stand.v1(server, ann, "GET", path).jsonObject["fit"]?.jsonPrimitive?.content == "cover" }
        val saved = Stand.v1(server, ann, "GET", path).jsonObject
        assertEquals(0.8, saved.getValue("x").jsonPrimitive.double, 0.001)
        assertEquals("Sunset", text(saved, "caption"))

        // Saving closes the sheet; it is reopened below to read the stored values.
        rule.waitUntil(20_000) { app.gone("crop.preview") }
        openCrop(frame)
        app.waitForTag("crop.horizontal")
        // The reopened sheet starts from the saved focus of 0.8.
        assertEquals(0.8f, focus(), 0.001f)
        app.text("Sunset")
        app.press("Center")
        // Center puts the focus back at 0.5.
        assertEquals(0.5f, focus(), 0.001f)
    }

    @Test fun downloadsAVerifiedOriginalAndSharesItThroughTheFileProvider() {
        val bytes = Stand.png(3)
        val photo = Stand.upload(server, ann, space, "family.png", bytes)
        signIn()
        app.openMemory(photo)
        app.press("Download original")
        // Share is offered only after the download is verified.
        app.waitForTag("original.verified")
        app.press("Save or share original")
        // Robolectric records started activities instead of launching them, so the test waits for
        // one to be recorded.
        rule.waitUntil(20_000) { shadowOf(rule.activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the send intent, which carries the file's URI as its stream.
        val send = IntentCompat.getParcelableExtra(chooser, Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = IntentCompat.getParcelableExtra(send, Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://com.jallador.phone.files", "${uri.scheme}://${uri.authority}")
        // The receiver is granted read access to the content URI.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Querying the provider gives the original file name and its exact byte size.
        rule.activity.contentResolver.query(uri, null, null, null, null)!!.use { file ->
            assertTrue(file.moveToFirst())
            assertEquals("family.png", file.getString(file.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
            assertEquals(bytes.size.toLong(), file.getLong(file.getColumnIndexOrThrow(OpenableColumns.SIZE)))
        }
    }

    @Test fun anOriginalWhoseBytesDoNotMatchItsChecksumIsRefused() {
        val photo = Stand.upload(server, ann, space, "family.png", Stand.png(4))
        // The stand-in now serves other bytes than the memory's size and checksum promise.
        synchronized(server.store) { server.store.assets.getValue(photo).data.let { it[it.size - 1] = (it.last() + 1).toByte() } }
        signIn()
        app.openMemory(photo)
        app.press("Download original")
        app.waitForTag("original.error")
        app.text("Original verification failed. Download it again.")
        // A refused original offers no save or share.
        assertTrue(app.gone("Save or share original"))
    }

    private fun openCrop(frame: String) {
        app.tap("asset.frame.edit.$frame")
        app.waitForText("Adjust photo")
    }

    /**
     * The crop preview's box as drawn (the stand-in frame's shape, 1.6), 4 px inside its corners,
     * then inside the middles of its left, right, top and bottom edges: "photo", "black" or "other".
     */
    private fun preview(): List<String> {
        // Samples only after the preview reports "Preview ready" in its state description.
        rule.waitUntil(20_000) { rule.onNodeWithTag("crop.preview").fetchSemanticsNode().config.getOrNull(SemanticsProperties.StateDescription) == "Preview ready" }
        val node = rule.onNodeWithTag("crop.preview").performScrollTo().fetchSemanticsNode()
        // The node as rendered, read pixel by pixel below.
        val bitmap = app.draw(node)
        val box = node.boundsInWindow
        // Points sit 4 px inside the edges, so the anti-aliased border is not sampled.
        val (left, right) = box.left + 4 to box.right - 4
        // The box is width/1.6 tall, so half its height is width/3.2. For example, a box 320 px
        // wide centred at y 400 gives top 304 and bottom 496.
        val (top, bottom) = box.center.y - box.width / 3.2f + 4 to box.center.y + box.width / 3.2f - 4
        val points = listOf(left to top, right to top, left to bottom, right to bottom,
            left to box.center.y, right to box.center.y, box.center.x to top, box.center.x to bottom)
        // Stand.png(2) is (80, 14, 200).
        return points.map { (x, y) -> bitmap.getPixel(x.toInt(), y.toInt()) }.map {
            // Red and blue get a tolerance of ±10 for scaling; black must match exactly.
            if (Color.red(it) in 70..90 && Color.blue(it) in 190..210) "photo" else if (it == Color.BLACK) "black" else "other"
        }
    }

    /**
     * The slider's current value, which holds the horizontal focus between 0 and 1.
     */
    private fun focus() = rule.onNodeWithTag("crop.horizontal").fetchSemanticsNode().config[SemanticsProperties.ProgressBarRangeInfo].current

    /** The video players on screen, in any window. */
    private fun players(): List<PlayerView> = rule.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { node ->
        fun walk(view: View): List<PlayerView> = if (view is PlayerView) listOf(view) else (view as? ViewGroup)?.children?.flatMap { walk(it) }?.toList().orEmpty()
        // Walks each root node's view tree from its window's root view, so players in dialogs
        // count too.
        walk((node.root as ViewRootForTest).view.rootView)
    }
}
