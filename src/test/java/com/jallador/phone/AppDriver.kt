package com.jallador.phone

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File

/** Drives the running MainActivity as a person would: through its semantics tree. */
class AppDriver(val rule: AppRule) {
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
        // A sign-out still running keeps Send disabled; it would clear the requested code.
        rule.waitUntil(20_000) { rule.onAllNodes(hasTestTag("login.send") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        click("login.send")
        rule.waitUntil(20_000) { rule.onAllNodesWithTag("login.code").fetchSemanticsNodes().any { it.config.getOrNull(SemanticsProperties.EditableText)?.text?.isNotEmpty() == true } }
        click("login.verify")
        waitForText("Memories")
    }

    /**
     * Opens a link in the running app as the system does (a VIEW intent through onNewIntent). The
     * launch intent is put back afterwards: ActivityScenario finds its activity by that intent.
     */
    fun open(uri: Uri) {
        rule.runOnUiThread {
            val launch = rule.activity.intent
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, Intent(Intent.ACTION_VIEW, uri))
            rule.activity.intent = launch
        }
        rule.waitForIdle()
    }

    /** Clicks an enabled control by its text, scrolled into view first (pages and sheets scroll). */
    fun press(text: String) {
        rule.waitUntil(20_000) { rule.onAllNodes(hasText(text, substring = true) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasText(text, substring = true) and isEnabled()).performScrollTo().performClick()
    }

    /** Clicks a control by its tag, scrolled into view first. */
    fun tap(tag: String) = tag(tag).performScrollTo().performClick()

    /** Nothing on screen has this tag or text. */
    fun gone(tagOrText: String) =
        rule.onAllNodesWithTag(tagOrText).fetchSemanticsNodes().isEmpty() && rule.onAllNodesWithText(tagOrText, substring = true).fetchSemanticsNodes().isEmpty()

    /** Fills a prompt's field (found by its label) and continues. */
    fun answer(field: String, value: String) {
        waitForText(field)
        rule.onNode(hasText(field, substring = true) and hasSetTextAction()).performTextReplacement(value)
        click("Continue")
    }

    /** Scrolls the Memories grid to a memory's tile and opens its page. */
    fun openMemory(id: String) {
        waitForTag("memories.grid")
        rule.waitUntil(20_000) { runCatching { rule.onNodeWithTag("memories.grid").performScrollToNode(hasTestTag("memory.$id")) }.isSuccess }
        click("memory.$id")
        waitForTag("detail.close")
    }

    /** Every text on screen, one per line, from all windows (dialogs included). */
    fun texts(): List<String> = rule.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
        fun walk(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) + node.children.flatMap(::walk)
        walk(root)
    }

    /** The window that holds the node, drawn as the screen shows it. */
    fun draw(node: SemanticsNode): Bitmap {
        val view = (node.root as ViewRootForTest).view.rootView
        return Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    /** Draws each window into a PNG in the folder (screen.png, then dialog-1.png …) and writes the texts. */
    fun capture(folder: File) {
        folder.mkdirs()
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEachIndexed { index, node ->
            File(folder, if (index == 0) "screen.png" else "dialog-$index.png").outputStream().use { draw(node).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        File(folder, "texts.txt").writeText(texts().joinToString("\n"))
    }
}
