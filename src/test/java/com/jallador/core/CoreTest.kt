/*
 * Unit checks for core helpers under Robolectric: invitation parsing, plan tiers, byte formatting,
 * the generated API client and verified downloads. The client test swaps in a recording
 * APITransport, so each call's method, path and body can be compared as plain text. The download
 * test serves fixed bodies from a MockWebServer to a real Api pointed at it. Each test builds its
 * own objects, so no state carries from one test to another.
 */
package com.jallador.core

import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CoreTest {
    /**
     * Accepted inputs are a bare code, trimmed of surrounding whitespace, or an invite link whose
     * code is a query value or the last path segment. Free text, a three-letter string and an
     * invite path with nothing after it all give null.
     */
    @Test fun invitationCodeReadsCodesAndLinksOnly() {
        assertEquals("Ab3_x-9Q", invitationCode("  Ab3_x-9Q \n"))
        assertEquals("Ab3x9Q", invitationCode("skyzoo://invite?code=Ab3x9Q"))
        assertEquals("Ab3x9Q", invitationCode("https://frames.example/invite/Ab3x9Q"))
        assertEquals("Ab3x9Q", invitationCode("jallador://invite/Ab3x9Q"))
        // A sign-in callback also carries a code, but it is no invitation.
        assertNull(invitationCode("skyzoo://auth?code=Ab3x9Q"))
        assertNull(invitationCode("hello there"))
        assertNull(invitationCode("abc"))
        assertNull(invitationCode("https://frames.example/invite/"))
    }

    @Test fun planLimitsPerTier() {
        assertEquals(PlanLimits(2_000_000_000, 1), plan("free"))
        assertEquals(PlanLimits(200_000_000_000, 5), plan("family"))
        assertEquals(PlanLimits(2_000_000_000_000, 20), plan("premium"))
        assertThrows(IllegalArgumentException::class.java) { plan("gold") }
    }

    /**
     * Units step by 1000, not 1024. 999_499 is 999.499 kB and shows as 999 kB, while 999_500 would
     * round to 1000 kB and is shown as 1 MB instead.
     */
    @Test fun prettyBytesBoundaries() {
        assertEquals("0 B", prettyBytes(0))
        assertEquals("999 B", prettyBytes(999))
        assertEquals("1 kB", prettyBytes(1000))
        assertEquals("1.5 kB", prettyBytes(1500))
        assertEquals("999 kB", prettyBytes(999_499))
        assertEquals("1 MB", prettyBytes(999_500))
        assertEquals("200 GB", prettyBytes(plan("family").capacity))
    }

    @Test fun generatedClientComposesPathsAndQueries() = runBlocking {
        val sent = mutableListOf<String>()
        val page = buildJsonObject { put("items", JsonArray(emptyList())) }
        // The transport records each request as one string and answers by path prefix: invitation
        // paths get a preview object, me/ paths a link object, and everything else an empty page.
        val client = GeneratedClient(object : APITransport {
            override suspend fun send(path: String, method: String, body: JsonObject): JsonElement {
                sent += "$method $path $body"
                return if (path.startsWith("invitations")) buildJsonObject {
                    put("familyName", "F"); put("frameName", "K"); put("role", "admin")
                } else if (path.startsWith("me/")) buildJsonObject { put("url", "u") } else page
            }
        })
        client.get_assets("s1")
        client.get_assets("s1", trash = "true")
        client.get_assets("s1", cursor = "a b&c")
        client.get_assets_submissions_page(null)
        client.get_assets_submissions_page("n/1")
        assertEquals("F", client.post_invitations_preview(AcceptRequest("tok123")).familyName)
        assertEquals("u", client.get_me_exports_id_download("e 1").url)
        // Optional query values appear only when passed, and a null cursor adds nothing. Query
        // values and path segments are percent-encoded (space as %20, & as %26, / as %2F), and GET
        // calls send an empty JSON object as body.
        assertEquals(listOf(
            "GET assets?spaceId=s1 {}",
            "GET assets?spaceId=s1&trash=true {}",
            "GET assets?spaceId=s1&cursor=a%20b%26c {}",
            "GET assets/submissions/page {}",
            "GET assets/submissions/page?cursor=n%2F1 {}",
            "POST invitations/preview {\"token\":\"tok123\"}",
            "GET me/exports/e%201/download {}",
        ), sent)
    }

    /**
     * Three identical bodies are queued, one per download call. The final request count of 3 shows
     * that both refused attempts still reached the server.
     */
    @Test fun downloadRefusesWrongSizeOrChecksum() = MockWebServer().use { server ->
        repeat(3) { server.enqueue(MockResponse().setBody("hello")) }
        val api = Api(RuntimeEnvironment.getApplication())
        api.setBaseUrl(server.url("/").toString())
        val ticket = MediaURL(server.url("/zip").toString())
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "export.zip")
        fun export(bytes: Long, checksum: String) = AccountExport("e1", "u1", "ready", bytes = bytes, checksum = checksum)
        val good = sha256("hello".toByteArray())
        runBlocking { api.download(ticket, file, export(5, good)) }
        assertEquals("hello", file.readText())
        // One export keeps size 5 but declares another checksum; the other keeps the checksum but
        // declares 4 bytes. Both must throw IOException and leave no file, even though the good
        // download had written one.
        for (wrong in listOf(export(5, sha256("hellO".toByteArray())), export(4, good))) {
            assertThrows(IOException::class.java) { runBlocking { api.download(ticket, file, wrong) } }
            assertFalse(file.exists())
        }
        assertEquals(3, server.requestCount)
    }
}
