package com.jallador.phone

import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): the stand-in server, and MainActivity under Robolectric pointed at it through
 * the app's own server setting. With -Demail=… it also signs in. It leaves target/start/screen.png
 * (and dialog-N.png) with the visible texts in target/start/texts.txt. Not part of `mvn test`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @get:Rule val rule = Stand.activityRule()

    @Test fun start() {
        val server = Stand.start(localBilling = System.getProperty("localBilling") == "true")
        try {
            val app = AppDriver(rule)
            app.useServer(server.url)
            System.getProperty("email")?.takeIf { it.isNotBlank() }?.let { app.signIn(it) }
            rule.waitForIdle()
            app.capture(File("target/start"))
            println("Visible texts:\n" + app.texts().joinToString("\n"))
        } finally {
            server.stop()
        }
    }
}
