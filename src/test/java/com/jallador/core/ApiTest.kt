/*
 * Unit tests that run Api under Robolectric against a MockWebServer, checking its session
 * identity, token refresh and cache behaviour. Each test sets a session, then scripts the server's
 * replies, either as queued responses taken in order or as a dispatcher that holds a reply back.
 * The checks then read the requests the server recorded, in order, along with Api's session, its
 * accountGeneration counter and its cache. start gives every test a fresh Api aimed at the
 * server's root, and stop shuts the server down.
 */
package com.jallador.core

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Api's identity, refresh and cache rules, through its own code against a scripted server. */
@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = MockWebServer()
    private lateinit var api: Api

    /**
     * The refresh token is always "refresh-" plus the access token, so session("ann", "old")
     * carries "refresh-old", which the refresh test expects in the request body.
     */
    private fun session(user: String, token: String) = Session(token, "refresh-$token", User(user, "$user@example.test"))
    /**
     * Wraps the JSON in the {"data": …} envelope; data("[]") sends {"data":[]}.
     */
    private fun data(json: String) = MockResponse().setBody("""{"data":$json}""")

    @Before fun start() {
        server.start()
        api = Api(context)
        api.setBaseUrl(server.url("/").toString())
    }

    @After fun stop() = server.shutdown()

    @Test fun generationBumpsOnlyWhenTheUserChanges() {
        // The first two sessions differ only in token, so the generation must stay put; only the
        // switch to user bob adds exactly one.
        api.session = session("ann", "t1")
        val first = api.accountGeneration
        api.session = session("ann", "t2")
        assertEquals(first, api.accountGeneration)
        api.session = session("bob", "t3")
        assertEquals(first + 1, api.accountGeneration)
    }

    @Test fun replyForAPreviousAccountIsRefusedAndNotCached() = runBlocking {
        api.session = session("ann", "t1")
        val release = CountDownLatch(1)
        // Holds the reply for up to 5 seconds until release is counted down, so the session can
        // change while the request is in flight.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                release.await(5, TimeUnit.SECONDS)
                return data("""{"id":"f1"}""")
            }
        }
        val call = async(Dispatchers.IO) { runCatching { api.raw("frames") } }
        // Waits until the request has reached the server, so the account switch lands after the
        // call was sent and not before it.
        server.takeRequest(5, TimeUnit.SECONDS)
        api.replaceSession(session("bob", "t2"))
        release.countDown()
        val error = call.await().exceptionOrNull() as ApiException
        assertEquals("session_changed", error.code)
        // The refused reply must leave no cache entry under ann's key for this path.
        assertNull(api.dao.cache("ann:frames"))
    }

    @Test fun unauthorizedRefreshesOnceAndRetriesAsTheSameUser() = runBlocking {
        api.session = session("ann", "old")
        // Three replies are consumed in order: the 401, the refresh answer and the retried call's
        // answer.
        server.enqueue(MockResponse().setResponseCode(401).setBody("""{"error":{"code":"unauthorized","message":"Expired."}}"""))
        server.enqueue(data("""{"accessToken":"new","refreshToken":"r2","user":{"id":"ann","email":"ann@example.test"}}"""))
        server.enqueue(data("""{"id":"f1"}"""))
        val reply = api.raw("frames")
        assertEquals("f1", (reply as kotlinx.serialization.json.JsonObject)["id"]!!.jsonPrimitive.content)
        assertEquals("Bearer old", server.takeRequest().getHeader("Authorization"))
        val refresh = server.takeRequest()
        assertEquals("/v1/auth/refresh", refresh.path)
        assertEquals("""{"refreshToken":"refresh-old"}""", refresh.body.readUtf8())
        val retried = server.takeRequest()
        assertEquals("Bearer new", retried.getHeader("Authorization"))
        assertEquals("ann", retried.getHeader("x-jallador-user"))
        assertEquals("new", api.session?.accessToken)
        // Exactly three requests: the failed call, one refresh and one retry, with no second
        // refresh.
        assertEquals(3, server.requestCount)
    }

    @Test fun getFallsBackToTheCachedCopyButNeverForExports() = runBlocking {
        api.session = session("ann", "t1")
        server.enqueue(data("""{"id":"f1"}"""))
        server.enqueue(data("""[]"""))
        api.raw("frames")
        api.raw("me/exports")
        // Once the server is shut down, every later call fails to connect, so only a cached copy
        // can answer.
        server.shutdown()
        assertEquals("""{"id":"f1"}""", api.raw("frames").toString())
        assertThrows(IOException::class.java) { runBlocking { api.raw("me/exports") } }
        // runBlocking would otherwise return the exception from assertThrows, and a JUnit test
        // method must return Unit.
        Unit
    }

    @Test fun aReplyThatIsNotJsonFailsAsANetworkErrorSoAGetFallsBackToTheCache() = runBlocking {
        api.session = session("ann", "t1")
        // The same page is queued twice because the GET and the POST each consume one reply.
        val page = MockResponse().setResponseCode(502).setBody("<html>Bad gateway</html>")
        server.enqueue(data("""{"id":"f1"}"""))
        server.enqueue(page)
        server.enqueue(page)
        api.raw("frames")
        assertEquals("""{"id":"f1"}""", api.raw("frames").toString())
        // A POST gets no cached fallback, so the bad reply surfaces as an IOException.
        assertThrows(IOException::class.java) { runBlocking { api.raw("frames", "POST") } }
        Unit
    }
}
