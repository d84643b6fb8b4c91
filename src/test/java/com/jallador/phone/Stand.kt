package com.jallador.phone

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.jallador.core.Api
import com.jallador.core.j
import com.jallador.core.objectOf
import com.jallador.stubs.StandInServer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.fail
import org.junit.rules.ExternalResource
import org.junit.rules.TestRule
import org.robolectric.Shadows.shadowOf

/** Test helpers: the stand-in server in-process, its operator calls, and waiting on the main looper. */
object Stand {
    private val http = OkHttpClient()

    fun start(localBilling: Boolean = false): StandInServer = StandInServer(localBilling).start()

    /**
     * Goes before the activity rule: AndroidViewModelFactory keeps the first Application it gets in a
     * static, which outlives the host's new Application for each test, so a later test's PhoneModel
     * would read an earlier test's vault and database. The static is dropped before each test.
     */
    fun freshApplication(): TestRule = object : ExternalResource() {
        override fun before() = ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").run { isAccessible = true; set(null, null) }
    }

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

    /** Signs the model in by e-mail code against the stand-in and waits for its Home data. */
    fun signIn(model: PhoneModel, server: StandInServer, email: String) {
        model.api.setBaseUrl(server.url)
        val code = runBlocking { model.api.raw("auth/otp", "POST", objectOf("email" to j(email))) }.jsonObject.getValue("localCode").jsonPrimitive.content
        model.verify(email, code)
        await { model.state.value.boot != null && !model.state.value.busy }
    }
}
