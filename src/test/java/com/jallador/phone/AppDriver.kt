package com.jallador.phone

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.io.File

/** Drives the running MainActivity as a person would: through its semantics tree. */
class AppDriver(val rule: AndroidComposeTestRule<*, MainActivity>) {
    fun waitForText(text: String, seconds: Long = 20) =
        rule.waitUntil(seconds * 1000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    fun waitForTag(tag: String, seconds: Long = 20) =
        rule.waitUntil(seconds * 1000) { rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    fun tag(tag: String): SemanticsNodeInteraction { waitForTag(tag); return rule.onNodeWithTag(tag) }
    fun text(text: String): SemanticsNodeInteraction { waitForText(text); return rule.onNodeWithText(text, substring = true) }
    fun click(tagOrText: String) =
        (if (rule.onAllNodesWithTag(tagOrText).fetchSemanticsNodes().isNotEmpty()) rule.onNodeWithTag(tagOrText) else text(tagOrText)).performClick()
    fun type(tag: String, value: String) = tag(tag).performTextReplacement(value)

    /** Points the app at a server through the sign-in page's own server setting. */
    fun useServer(url: String) {
        click("login.advanced")
        type("login.server", url)
        click("login.apply")
        waitForTag("login.email")
    }

    /** Signs in with an e-mail code; the local stand-in hands the code back and the page fills it in. */
    fun signIn(email: String) {
        type("login.email", email)
        click("login.send")
        rule.waitUntil(20_000) { rule.onAllNodesWithTag("login.code").fetchSemanticsNodes().any { it.config.getOrNull(SemanticsProperties.EditableText)?.text?.isNotEmpty() == true } }
        click("login.verify")
        waitForText("Memories")
    }

    /** Every text on screen, one per line, from all windows (dialogs included). */
    fun texts(): List<String> = rule.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
        fun walk(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) + node.children.flatMap(::walk)
        walk(root)
    }

    /** Draws each window into a PNG in the folder (screen.png, then dialog-1.png …) and writes the texts. */
    fun capture(folder: File) {
        folder.mkdirs()
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEachIndexed { index, node ->
            val view = (node.root as ViewRootForTest).view.rootView
            val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File(folder, if (index == 0) "screen.png" else "dialog-$index.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        File(folder, "texts.txt").writeText(texts().joinToString("\n"))
    }
}
