/*
 * UI tests for sign-in and account actions, run through the real activity with AppDriver against a
 * local StandInServer. The rules create a fresh application before the activity starts. The view
 * model is looked up anew on each access, so it belongs to the current activity. A started server
 * is remembered so stop() can shut it down after each test. Assertions read both the screen and
 * the model's state or its Api session.
 */
package com.jallador.phone

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.jallador.core.j
import com.jallador.core.objectOf
import com.jallador.stubs.StandInServer
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Sign-in and account jobs, driven through the running app against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule(order = 0) val fresh = Stand.freshApplication()
    @get:Rule(order = 1) val rule = Stand.activityRule()
    private val app = AppDriver(rule)
    private var server: StandInServer? = null
    private val model get() = ViewModelProvider(rule.activity)[PhoneModel::class.java]

    @After fun stop() { server?.stop() }

    private fun start() = Stand.start().also { server = it }

    /**
     * Reads the current text of the code field from its semantics, giving an empty string when the
     * field has no editable text.
     */
    private fun codeField() = rule.onNodeWithTag("login.code").fetchSemanticsNode().config.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty()

    @Test fun choosesTheServerRetriesDiscoveryAndRefusesNonUrls() {
        // Opening and closing a socket on port 0 yields a free port with nothing listening, so the
        // first discovery attempt must fail. The server is started on that same port before the
        // retry.
        val port = ServerSocket(0).use { it.localPort }
        app.click("login.advanced")
        app.type("login.server", "http://127.0.0.1:$port")
        app.click("login.apply")
        app.waitForText("Sign-in options could not be loaded")
        server = StandInServer().start(port)
        app.click("login.retry")
        app.waitForTag("login.email")
        listOf("Continue with Google", "Continue with Apple", "Send code").forEach { app.text(it) }
        app.type("login.server", "not a server")
        rule.onNodeWithTag("login.apply").performScrollTo().performClick()
        app.waitForText("Use an HTTPS server.")
        // The refused entry leaves the earlier loopback HTTP base URL in place.
        assertEquals("http://127.0.0.1:$port", model.api.baseUrl)
    }

    @Test fun signsInByEmailCodeAfterAWrongCodeAndAResend() {
        app.useServer(start().url)
        app.type("login.email", "ann@example.test")
        app.click("login.send")
        // The code field fills in without typing. The wait covers both the field appearing and its
        // value arriving.
        rule.waitUntil(20_000) { rule.onAllNodesWithTag("login.code").fetchSemanticsNodes().isNotEmpty() && codeField().isNotEmpty() }
        val first = codeField()
        rule.onNodeWithText("Resend code (30s)").assertIsNotEnabled()
        // Adding one modulo a million and padding to six digits gives a code that differs from the
        // real one. For example, 999999 becomes 000000 and 012345 becomes 012346.
        val wrong = ((first.toInt() + 1) % 1_000_000).toString().padStart(6, '0')
        app.type("login.code", wrong)
        app.click("login.verify")
        app.waitForText("That code is not right.")
        app.tag("login.email")
        // Resend counts down from 30 s, so moving the test clock 31 s enables it.
        rule.mainClock.advanceTimeBy(31_000)
        rule.onNodeWithTag("login.resend").assertIsEnabled().performScrollTo().performClick()
        // The resent code must differ from both the first code and the wrong one.
        rule.waitUntil(20_000) { codeField() !in listOf("", first, wrong) }
        app.click("login.verify")
        app.waitForText("Ann's family")
        app.text("Memories")
    }

    @Test fun signsInThroughTheProviderPage() {
        app.useServer(start().url)
        // Redirects are not followed, so browse can return the provider page's Location header,
        // which is the URI a browser would open next.
        val http = OkHttpClient.Builder().followRedirects(false).build()
        // The browser: opens what OAuth.start asked for and hands its redirect back to the app.
        fun browse(query: String = ""): Uri {
            app.click("login.google")
            rule.waitUntil(20_000) { shadowOf(rule.activity).peekNextStartedActivity() != null }
            val page = shadowOf(rule.activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, page.action)
            return http.newCall(Request.Builder().url(page.data.toString() + query).build()).execute().use { Uri.parse(it.header("Location")!!) }
        }
        fun deliver(uri: Uri) {
            app.open(uri)
            Stand.await { !model.state.value.busy }
        }

        // A denied consent comes back as an error redirect. It must leave the app on the email
        // screen with no boot data and no error set.
        deliver(browse("?error=access_denied"))
        assertNull(model.state.value.boot)
        assertNull(model.state.value.error)
        app.tag("login.email")

        val back = browse()
        assertEquals("skyzoo", back.scheme)
        // The browser hands the same return over twice: the second is refused without an error.
        app.open(back)
        // deliver waits until the model is no longer busy, so the repeated return has settled
        // before the family screen and the error are checked.
        deliver(back)
        app.waitForText("Google.user's family")
        assertNull(model.state.value.error)
    }

    @Test fun signingOutRetiresTheUsersPendingUploads() {
        WorkManagerTestInitHelper.initializeTestWorkManager(rule.activity.application)
        app.useServer(start().url)
        app.signIn("ann@example.test")
        val user = model.api.session!!.user.id
        val file = File(rule.activity.cacheDir, "a.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        rule.runOnUiThread { assertTrue(model.stage(listOf(Uri.fromFile(file)), emptyList(), null)) }
        // Staging is finished once this user's pending row exists and preparation has ended. The
        // staged copy is the row's path, not the picked file.
        Stand.await { runBlocking { model.api.dao.pending(user) }.isNotEmpty() && !model.state.value.preparing }
        val staged = File(runBlocking { model.api.dao.pending(user) }.single().path)
        assertTrue(staged.exists())

        app.click("Account")
        app.press("Sign out")
        app.waitForTag("login.email")
        Stand.await { !model.state.value.busy }
        // After sign-out no upload rows remain at all, the staged copy is deleted and the session
        // is cleared.
        assertTrue(runBlocking { model.api.dao.allUploads() }.isEmpty())
        assertFalse(staged.exists())
        assertNull(model.api.session)
    }

    @Test fun deletesTheAccountOnlyWithDeleteTyped() {
        val server = start()
        app.useServer(server.url)
        app.signIn("ann@example.test")
        val first = model.api.session!!.user.id
        val api = model.api
        val space = model.state.value.spaceId
        // An album in the first account's space lets the final check show that a new account under
        // the same email starts empty.
        Stand.call { api.raw("albums", "POST", objectOf("spaceId" to j(space), "name" to j("Summer"))) }

        fun confirm(text: String) {
            app.press("Delete account…")
            rule.onNodeWithText("Type DELETE").performTextReplacement(text)
            rule.onNodeWithText("Continue").performClick()
        }
        app.click("Account")
        // Lowercase "delete" is refused, and the session still belongs to the same user.
        confirm("delete")
        app.waitForText("Type DELETE to confirm.")
        assertEquals(first, model.api.session!!.user.id)

        confirm("DELETE")
        app.waitForTag("login.email")
        assertNull(model.api.session)
        // The server's user store no longer holds the old id.
        assertTrue(server.store.users.values.none { it.id == first })

        // Signing in again with the same address creates a different user with no frames and a new
        // space whose album list is empty.
        app.signIn("ann@example.test")
        Stand.await { !model.state.value.busy }
        assertNotEquals(first, model.api.session!!.user.id)
        assertTrue(model.state.value.boot!!.frames.isEmpty())
        val renewed = model.state.value.spaceId
        assertNotEquals(space, renewed)
        assertEquals("[]", Stand.call { api.raw("albums?spaceId=$renewed") }.toString())
    }
}
