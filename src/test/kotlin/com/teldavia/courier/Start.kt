/*
 * Launches MainActivity under Robolectric with native graphics against a StubServer started here,
 * optionally signs in with credentials from system properties, then prints every text in the
 * semantics tree and saves a PNG of the window. The server's address reaches the app through the
 * courier.server property, set before the launch. The sign-in path first waits for the
 * work-primary-action tag; both paths then wait for idle before reading texts and drawing.
 */
package com.teldavia.courier

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stub.server.StubServer

/**
 * The start: runs the app under Robolectric, its host here, against the backend stand-in. Prints
 * the texts of the screen shown and writes target/start/screen.png. Bare, it shows the signed-out
 * preview app; with -Dcourier.email and -Dcourier.password it signs in through the account screen.
 * Not a test: run it with `mvn -B -o test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class Start {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val server = StubServer()
        // server.start() returns the address; setting it before the launch is what ties the app to
        // this server.
        System.setProperty("courier.server", server.start())
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val email = System.getProperty("courier.email")
            if (email != null) {
                compose.onNodeWithTag("nav-Settings").performClick()
                compose.onNodeWithTag("open-sign-in").performClick()
                compose.onNodeWithTag("auth-email").performTextInput(email)
                // A missing courier.password becomes an empty string, so an email alone still runs
                // the sign-in steps and the wait below decides the outcome.
                compose.onNodeWithTag("auth-password").performTextInput(System.getProperty("courier.password", ""))
                compose.onNodeWithTag("auth-submit").performClick()
                // Waits up to 20 seconds for the work screen's primary action; if sign-in fails,
                // waitUntil throws.
                compose.waitUntil(20_000) { compose.onAllNodesWithTag("work-primary-action").fetchSemanticsNodes().isNotEmpty() }
            }
            compose.waitForIdle()
            texts(compose.onRoot().fetchSemanticsNode()).forEach(::println)
            // onActivity hands over the live activity, whose decor view has its laid-out width and
            // height to size the ARGB_8888 bitmap.
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                // The NATIVE graphics mode on the class is what lets view.draw put real pixels
                // into the bitmap.
                view.draw(Canvas(bitmap))
                // The path is relative to the working directory; mkdirs creates target/start on
                // the first run.
                val out = File("target/start/screen.png").apply { parentFile?.mkdirs() }
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("screenshot: ${out.absolutePath}")
            }
        }
        server.stop()
    }

    /**
     * Walks the tree depth first: a node's own Text entries, then each child's in child order;
     * nodes without text add nothing.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap(::texts)
}
