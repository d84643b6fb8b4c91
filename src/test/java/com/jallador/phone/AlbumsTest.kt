/*
 * Tests albums in the Memories tab from end to end. Each test seeds data through REST calls on a
 * StandInServer, drives the activity through AppDriver, then reads the server back to check the
 * result. The rule order makes sure a fresh Application exists before the activity is launched.
 * The server is started with each test instance and stopped in stop(). The helpers albums(),
 * album() and order() act as the same e-mail the app signs in with, so the server's state can be
 * compared with what the screen shows.
 */
package com.jallador.phone

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import com.jallador.core.j
import com.jallador.core.objectOf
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

/** Albums in the Memories tab, driven through the running app against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class AlbumsTest {
    @get:Rule(order = 0) val fresh = Stand.freshApplication()
    @get:Rule(order = 1) val rule = Stand.activityRule()
    /**
     * JUnit builds a new instance for each test method, so each test gets its own server with no
     * albums or users left over from another test.
     */
    private val server = Stand.start()
    private val app = AppDriver(rule)
    /**
     * Lazy, so the token is requested only on first use; `space` is lazy too because it needs this
     * token.
     */
    private val ann by lazy { Stand.token(server, "ann@example.test") }
    private val space by lazy { Stand.space(server, ann) }
    /**
     * A getter rather than a stored value: it looks up the PhoneModel each time it is read, which
     * works only after the rule has launched the activity.
     */
    private val model get() = ViewModelProvider(rule.activity)[PhoneModel::class.java]

    @After fun stop() = server.stop()

    /**
     * Every test starts here: point the app at this test's server, sign in as the same e-mail as
     * `ann`, then open the Memories tab.
     */
    private fun signIn() {
        app.useServer(server.url)
        app.signIn("ann@example.test")
        app.click("Memories")
    }

    /**
     * Album names in the order the server returns them; for example, listOf("Summer") once the
     * first test has created its album.
     */
    private fun albums() = Stand.v1(server, ann, "GET", "albums?spaceId=$space").jsonArray.map { it.jsonObject.getValue("name").jsonPrimitive.content }
    /**
     * Creates an album directly on the server, without going through the app, and returns its id.
     */
    private fun album(name: String) = Stand.v1(server, ann, "POST", "albums", objectOf("spaceId" to j(space), "name" to j(name))).jsonObject.getValue("id").jsonPrimitive.content
    /**
     * Asset ids in the album's stored order, which the adds, sorts and moves below are checked
     * against.
     */
    private fun order(album: String) = Stand.v1(server, ann, "GET", "albums/$album/assets").jsonArray.map { it.jsonObject.getValue("id").jsonPrimitive.content }

    @Test fun createsOpensRenamesAndDeletesAnAlbum() {
        // Only `inside` is put into the album, so opening the album must show it and hide
        // `outside`.
        val inside = Stand.upload(server, ann, space, "inside.png", Stand.png(1))
        val outside = Stand.upload(server, ann, space, "outside.png", Stand.png(2))
        signIn()
        app.click("library.albums")
        app.press("New album")
        app.answer("Album name", "Summer")
        // The prompt is submitted asynchronously, so the test polls the server instead of
        // asserting right away.
        rule.waitUntil(20_000) { albums() == listOf("Summer") }
        // The app created the album, so its id is read back from the server; at this point the
        // list holds exactly one entry.
        val id = Stand.v1(server, ann, "GET", "albums?spaceId=$space").jsonArray[0].jsonObject.getValue("id").jsonPrimitive.content
        // Added on the server side only, so the app shows the asset only after it loads the album
        // on Open.
        Stand.v1(server, ann, "POST", "albums/$id/assets", objectOf("assetId" to j(inside)))

        app.press("Open")
        app.waitForTag("memory.$inside")
        assertTrue(app.gone("memory.$outside"))
        app.press("Rename")
        app.answer("Name", "Holidays")
        rule.waitUntil(20_000) { albums() == listOf("Holidays") }
        app.text("Holidays")
        app.press("Close album")
        // Back in the full library, `outside` must appear again, which shows that the album view
        // only filtered the grid.
        app.click("library.memories")
        app.waitForTag("memory.$outside")

        app.click("library.albums")
        app.press("Open")
        app.press("Delete…")
        // A lowercase confirmation is refused: the hint is shown and the album is still on the
        // server.
        app.answer("Type DELETE", "delete")
        app.text("Type DELETE to confirm.")
        assertEquals(listOf("Holidays"), albums())
        app.press("Delete…")
        app.answer("Type DELETE", "DELETE")
        app.text("No albums yet.")
        assertEquals(emptyList<String>(), albums())
    }

    @Test fun addsAndRemovesMemoriesAndOrdersTheAlbum() {
        // Destructuring gives three asset ids, each upload carrying a different PNG built from its
        // index.
        val (a, b, c) = listOf("a.png", "b.png", "c.png").mapIndexed { i, name -> Stand.upload(server, ann, space, name, Stand.png(i)) }
        val trip = album("Trip")
        // The album starts with the order b, c.
        listOf(b, c).forEach { Stand.v1(server, ann, "POST", "albums/$trip/assets", objectOf("assetId" to j(it))) }
        signIn()
        app.openMemory(a)
        app.press("Add")
        app.text("Added to Trip.")
        rule.onNodeWithText("Close").performClick()
        // After adding `a` from its memory page, the server's order is expected to be a, c, b.
        assertEquals(listOf(a, c, b), order(trip))
        app.click("detail.close")

        app.click("library.albums")
        app.press("Open")
        // Sorting by filename stores the order a, b, c on the server.
        app.press("Filename A–Z")
        // A move is computed from the order the app has loaded, and its button waits while the model is busy.
        rule.waitUntil(20_000) { order(trip) == listOf(a, b, c) && model.state.value.let { !it.busy && it.assets.map { asset -> asset.id } == listOf(a, b, c) } }
        app.openMemory(b)
        // Moving b back one place turns a, b, c into b, a, c; the button is scrolled to first
        // because the detail page scrolls.
        rule.onNodeWithContentDescription("Move b.png back").performScrollTo().performClick()
        rule.waitUntil(20_000) { order(trip) == listOf(b, a, c) }
        app.click("detail.close")
        app.openMemory(c)
        app.press("Remove from album")
        // Removal has to do both: drop c from the server's order and remove its tile from the
        // album view.
        rule.waitUntil(20_000) { order(trip) == listOf(b, a) && app.gone("memory.$c") }
    }

    @Test fun anEmptyNameIsRefusedAndOnlyTheOwnerManagesAlbums() {
        // A second account owns a frame and a space holding one album; the test user joins that
        // frame, so it can switch into that space as a non-owner.
        val bob = Stand.token(server, "bob@example.test")
        val frame = Stand.frame(server, bob, "Bob's frame")
        Stand.join(server, ann, frame)
        val bobSpace = Stand.space(server, bob)
        Stand.v1(server, bob, "POST", "albums", objectOf("spaceId" to j(bobSpace), "name" to j("Bob's album")))
        val photo = Stand.upload(server, bob, bobSpace, "bob.png", Stand.png(7), targets = listOf(frame))
        signIn()
        app.click("library.albums")
        app.press("New album")
        // A name made only of spaces is refused with an error, and nothing is created on the
        // server.
        app.answer("Album name", "  ")
        app.text("name is required.")
        assertEquals(emptyList<String>(), albums())

        app.click("space.menu")
        app.click("Bob's family")
        app.click("library.albums")
        app.text("No albums yet.")
        // In a space the user doesn't own, album management is hidden and the owner's album isn't
        // listed.
        listOf("New album", "Bob's album", "Open").forEach { assertTrue(it, app.gone(it)) }
        app.click("library.memories")
        app.openMemory(photo)
        // The page for another owner's photo offers none of the owner's actions.
        listOf("Add", "Delete…", "Move to trash", "Remove from album").forEach { assertTrue(it, app.gone(it)) }
    }
}
