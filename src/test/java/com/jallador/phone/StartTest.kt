package com.jallador.phone

import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start: sign in by e-mail code against the stand-in and reach Home. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule(order = 0) val fresh = Stand.freshApplication()
    @get:Rule(order = 1) val rule = Stand.activityRule()

    @Test fun signsInByEmailCodeAndShowsHome() {
        val server = Stand.start()
        try {
            val app = AppDriver(rule)
            app.useServer(server.url)
            app.signIn("ann@example.test")
            app.waitForText("Ann's family")
            listOf("Home", "Memories", "Account").forEach { app.text(it) }
        } finally {
            // Stopped in finally, so a failing step still shuts the server down.
            server.stop()
        }
    }
}
