package com.jallador.phone

import android.os.Handler
import android.os.Looper
import androidx.compose.ui.test.AndroidComposeUiTestEnvironment
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.TestMonotonicFrameClock
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import com.jallador.core.Api
import com.jallador.core.j
import com.jallador.core.objectOf
import com.jallador.stubs.StandInServer
import kotlin.concurrent.thread
import coil.Coil
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestDispatcher
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.fail
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import javax.imageio.ImageIO
import kotlin.coroutines.CoroutineContext
import org.junit.rules.ExternalResource
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.junit.rules.TestRule
import org.robolectric.Shadows.shadowOf

/** Test helpers: the stand-in server in-process, its operator calls, and waiting on the main looper. */
object Stand {
    private val http = OkHttpClient()

    fun start(localBilling: Boolean = false): StandInServer = StandInServer(localBilling).start()

    /**
     * Goes before the activity rule: AndroidViewModelFactory keeps the first Application it gets in a
     * static, which outlives the host's new Application for each test, so a later test's PhoneModel
     * would read an earlier test's vault and database. The static is dropped before each test, and
     * so is Coil's image loader, which keeps the first Application's disk cache the same way.
     */
    fun freshApplication(): TestRule = object : ExternalResource() {
        override fun before() {
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").run { isAccessible = true; set(null, null) }
            Coil.reset()
        }
    }

    /**
     * The compose rule of every activity test, with the app's effects resumed on the main thread as
     * on a phone. compose-ui-test 1.7.6 resumes them unconfined, on whichever thread ends their wait
     * (a network thread after withContext(Dispatchers.IO)); from there the recomposer's bookkeeping
     * ran beside the main thread's frame and now and then lost an update (a join dialog stayed on
     * "Checking invitation…" although its preview had arrived). Its frame clock's interceptor now
     * hands them on as a phone's AndroidUiDispatcher does: to the main looper and to the next frame
     * (the test clock), whichever comes first. The rule's effectContext can't: a dispatcher given
     * there stays beside the clock's interceptor, and an effect's withContext(Dispatchers.IO) then
     * runs on the test dispatcher.
     */
    @OptIn(ExperimentalTestApi::class)
    fun activityRule() = AppRule(createAndroidComposeRule<MainActivity>().also { rule ->
        fun Any.field(owner: Class<*>, name: String): Any = owner.getDeclaredField(name).apply { isAccessible = true }.get(this)
        val environment = rule.field(AndroidComposeTestRule::class.java, "environment")
        val frames = StandardTestDispatcher((environment.field(AndroidComposeUiTestEnvironment::class.java, "testCoroutineDispatcher") as TestDispatcher).scheduler)
        val main = Handler(Looper.getMainLooper())
        val interceptor = (environment.field(AndroidComposeUiTestEnvironment::class.java, "frameClock") as TestMonotonicFrameClock).continuationInterceptor
        interceptor.javaClass.getDeclaredField("parentDispatcher").apply { isAccessible = true }.set(interceptor, object : CoroutineDispatcher() {
            override fun dispatch(context: CoroutineContext, block: Runnable) {
                val once = AtomicBoolean()
                val task = Runnable { if (once.compareAndSet(false, true)) block.run() }
                main.post(task)
                frames.dispatch(context, task)
            }
        })
    })

    /** An operator call (a frame or support staff), answering the reply's data. */
    fun operator(server: StandInServer, path: String, body: JsonObject = JsonObject(emptyMap())): JsonObject =
        http.newCall(Request.Builder().url("${server.url}/operator/$path")
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()).execute().use {
            Api(org.robolectric.RuntimeEnvironment.getApplication()).json.parseToJsonElement(it.body!!.string()).jsonObject.getValue("data").jsonObject
        }

    /** Runs the main looper until the condition holds (network work runs on other threads). */
    fun await(seconds: Int = 20, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("Timed out waiting")
    }

    /**
     * Runs a call of the app's own code (such as Api.raw) off the main thread and waits for it while
     * the main looper runs, so work the call waits for on the main thread can finish.
     */
    fun <T> call(block: suspend () -> T): T {
        var result: Result<T>? = null
        thread { result = runCatching { runBlocking { block() } } }
        await { result != null }
        return result!!.getOrThrow()
    }

    /** Signs the model in by e-mail code against the stand-in and waits for its Home data. */
    fun signIn(model: PhoneModel, server: StandInServer, email: String) {
        model.api.setBaseUrl(server.url)
        val code = runBlocking { model.api.raw("auth/otp", "POST", objectOf("email" to j(email))) }.jsonObject.getValue("localCode").jsonPrimitive.content
        model.verify(email, code)
        await { model.state.value.boot != null && !model.state.value.busy }
    }

    /** A /v1 call made outside the app (a family member on another phone), answering the reply's data. */
    fun v1(server: StandInServer, token: String?, method: String, path: String, body: JsonObject? = null): JsonElement =
        http.newCall(Request.Builder().url("${server.url}/v1/$path").apply { token?.let { header("Authorization", "Bearer $it") } }
            .method(method, (body ?: JsonObject(emptyMap())).takeIf { method != "GET" }?.toString()?.toRequestBody("application/json".toMediaType())).build()).execute().use {
            val reply = Api(org.robolectric.RuntimeEnvironment.getApplication()).json.parseToJsonElement(it.body!!.string()).jsonObject
            reply["data"] ?: error("$method $path: ${reply["error"]}")
        }

    /** A session of [email] on the stand-in outside the app: its access token. */
    fun token(server: StandInServer, email: String): String {
        val code = v1(server, null, "POST", "auth/otp", objectOf("email" to j(email))).jsonObject.getValue("localCode").jsonPrimitive.content
        return v1(server, null, "POST", "auth/verify", objectOf("email" to j(email), "code" to j(code))).jsonObject.getValue("accessToken").jsonPrimitive.content
    }

    /** The family space the token's user owns. */
    fun space(server: StandInServer, token: String): String {
        val me = v1(server, token, "GET", "me").jsonObject
        val user = me.getValue("user").jsonObject.getValue("id").jsonPrimitive.content
        return me.getValue("spaces").jsonArray.map { it.jsonObject }.first { it.getValue("ownerId").jsonPrimitive.content == user }.getValue("id").jsonPrimitive.content
    }

    /** A frame paired into the token's family and confirmed by the device; its id. */
    fun frame(server: StandInServer, token: String, name: String): String {
        val code = operator(server, "frames/pairing-code", objectOf("name" to j(name))).getValue("code").jsonPrimitive.content
        val id = v1(server, token, "POST", "frames/claim", objectOf("code" to j(code), "name" to j(name))).jsonObject.getValue("frameId").jsonPrimitive.content
        operator(server, "frames/confirm", objectOf("code" to j(code)))
        return id
    }

    /** The token's user joins the frame by an invitation its owner made. */
    fun join(server: StandInServer, token: String, frame: String) {
        val invitation = operator(server, "invitations", objectOf("frameId" to j(frame))).getValue("token").jsonPrimitive.content
        v1(server, token, "POST", "invitations/accept", objectOf("token" to j(invitation)))
    }

    /** A small PNG, different for each seed. */
    fun png(seed: Int, width: Int = 64, height: Int = 48): ByteArray = ByteArrayOutputStream().also { out ->
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = Color(seed * 40 % 256, seed * 7 % 256, 200); fillRect(0, 0, width, height); dispose() }
        ImageIO.write(image, "png", out)
    }.toByteArray()

    /**
     * Uploads a file the way UploadWorker does (grant, tus PATCH, complete) and waits until the
     * stand-in made it a memory; its asset id.
     */
    fun upload(server: StandInServer, token: String, space: String, filename: String, data: ByteArray, mime: String = "image/png",
               targets: List<String> = emptyList(), album: String? = null): String {
        val checksum = MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }
        val grant = v1(server, token, "POST", "uploads", JsonObject(mapOf("spaceId" to j(space), "filename" to j(filename), "mime" to j(mime),
            "bytes" to j(data.size.toLong()), "checksum" to j(checksum), "targets" to JsonArray(targets.map { j(it) }),
            "idempotencyKey" to j(UUID.randomUUID().toString())) + listOfNotNull(album?.let { "albumId" to j(it) }))).jsonObject
        val id = grant.getValue("id").jsonPrimitive.content
        http.newCall(Request.Builder().url(grant.getValue("uploadUrl").jsonPrimitive.content).header("Authorization", "Bearer $token")
            .header("Tus-Resumable", "1.0.0").header("Upload-Offset", "0")
            .patch(data.toRequestBody("application/offset+octet-stream".toMediaType())).build()).execute().use { check(it.isSuccessful) }
        v1(server, token, "POST", "uploads/$id/complete")
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            val upload = v1(server, token, "GET", "uploads/$id").jsonObject
            if (upload.getValue("state").jsonPrimitive.content == "ready") return upload.getValue("assetId").jsonPrimitive.content
            Thread.sleep(20)
        }
        error("The upload of $filename did not become ready")
    }
}

/**
 * The compose rule with a waitUntil that also runs the main looper before each check, as a phone's
 * main thread runs while a person waits. compose-ui-test's waitUntil only moves the frame clock
 * under Robolectric, so the view model's work on Dispatchers.Main stood still during such a wait.
 * A screen's request then waited for Api's shared identity lock, held by a view model request that
 * was to resume on the main thread (the stored originals' Save opened no save picker).
 */
class AppRule(private val compose: AndroidComposeTestRule<*, MainActivity>) : ComposeContentTestRule by compose {
    val activity: MainActivity get() = compose.activity

    override fun waitUntil(timeoutMillis: Long, condition: () -> Boolean) =
        compose.waitUntil(timeoutMillis) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /**
     * A test ends once no request holds Api's locks. They are statics, so they outlive the test's
     * Application: a request still holding one (a sign-out's session change, say) whose resume the
     * host dropped with the test's main looper kept it for good, and every later test's requests
     * waited on it.
     */
    override fun apply(base: Statement, description: Description): Statement = compose.apply(object : Statement() {
        override fun evaluate() {
            base.evaluate()
            Stand.await { listOf("identityLock", "refreshLock").none { (Api::class.java.getDeclaredField(it).apply { isAccessible = true }.get(null) as Mutex).isLocked } }
        }
    }, description)
}
