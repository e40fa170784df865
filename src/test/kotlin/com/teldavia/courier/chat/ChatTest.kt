/*
 * Drives ChatViewModel and ChatScreen under Robolectric against a StubServer that is started again
 * for each test. signIn points the courier.server property at that server, clears the container's
 * cached instance, logs the courier in through the container's repository and builds the view
 * model for that account. It returns only once the model reports ready. Each test then either
 * calls the model's suspend methods through runBlocking, or starts its asynchronous ones and polls
 * state through until. stop shuts the server down and clears the property.
 */
package com.teldavia.courier.chat

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.teldavia.courier.R
import com.teldavia.courier.ui.AccountContainer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stub.server.StubServer
import stub.server.StubServer.Companion.COURIER_EMAIL

/** Chat as the signed-in app's Chat tab joins it: ChatViewModel (and ChatScreen) against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    /**
     * An empty rule hosts no activity of its own. sendsTextAndPhotosFromTheScreen sets content on
     * an activity built by Robolectric, and the other tests use the rule only for waitForIdle.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val server = StubServer()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var model: ChatViewModel
    /**
     * This is a getter, not a stored value, so every read returns the model's latest state
     * snapshot.
     */
    private val state get() = model.state.value

    @Before fun signIn() {
        // The property is set before the repository is created on the next lines, so that
        // repository talks to this test's server.
        System.setProperty("courier.server", server.start())
        // The container keeps one repository per process; each test starts from its own server.
        AccountContainer::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        runBlocking { AccountContainer.repository(app).login(COURIER_EMAIL, StubServer.COURIER_PASSWORD) }
        // The view model is scoped to the id the server gave the signed-in courier's account.
        model = ChatViewModel(app, server.accountId(COURIER_EMAIL))
        until { state.ready }
    }

    @After fun stop() {
        server.stop()
        System.clearProperty("courier.server")
    }

    /**
     * Tries check up to 1000 times. Before each try it waits for Compose to go idle, and after a
     * failed try it sleeps 10 ms. It returns on the first success and throws AssertionError after
     * at least ten seconds.
     */
    private fun until(check: () -> Boolean) {
        repeat(1000) { compose.waitForIdle(); if (check()) return; Thread.sleep(10) }
        throw AssertionError("timed out")
    }

    /**
     * Writes a 40×30 blue JPEG into the cache directory and hands its file Uri to model.add. It
     * then waits until picking has ended and the draft holds the photo.
     */
    private fun pickPhoto() {
        val file = File(app.cacheDir, "picked.jpg")
        val bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        model.add(Uri.fromFile(file))
        until { !model.picking && state.draft.photos.isNotEmpty() }
    }

    @Test fun loadsTheThreadAndTheUnreadBadgeMovesOnAPoll() {
        // poll(true) loads the messages as well as the summary. The thread starts with one staff
        // message, which is unread.
        runBlocking { model.poll(true) }
        assertTrue(state.loaded)
        assertEquals(listOf("staff"), state.messages.map { it.authorKind })
        assertEquals(1, state.summary?.unread)
        server.postStaffReply(COURIER_EMAIL, "Your bag is ready")
        // With the tab closed only the summary (the badge) moves; open, the new message arrives.
        runBlocking { model.poll(false) }
        assertEquals(2, state.summary?.unread)
        assertEquals(1, state.messages.size)
        runBlocking { model.poll(true) }
        assertEquals("Your bag is ready", state.messages.last().body)
    }

    @Test fun markingReadClearsTheBadge() {
        server.postStaffReply(COURIER_EMAIL, "Ping")
        // read() runs after the poll has loaded the reply. The read mark is therefore the last
        // message's sequence, and unread drops to 0.
        runBlocking { model.poll(true); model.read() }
        assertEquals(0, state.summary?.unread)
        assertEquals(state.messages.last().sequence, state.summary?.read)
    }

    @Test fun earlierPagesMergeInOrder() {
        // The 60 new replies plus the one staff message already there make 61. The first poll
        // returns only 50 of them and sets older.
        repeat(60) { server.postStaffReply(COURIER_EMAIL, "Note $it") }
        runBlocking { model.poll(true) }
        assertEquals(50, state.messages.size)
        assertTrue(state.older)
        // earlier() runs asynchronously. The test waits for all 61 messages to arrive and for
        // historyBusy to clear before it checks their order.
        model.earlier()
        until { state.messages.size == 61 && !state.historyBusy }
        // The merged list must hold sequences 1 through 61 in ascending order, with no gaps or
        // duplicates.
        assertEquals((1L..61L).toList(), state.messages.map { it.sequence })
        assertTrue(!state.older)
    }

    @Test fun addsViewsAndRemovesADraftPhoto() {
        pickPhoto()
        val id = state.draft.photos.single()
        // With true, the bytes are read for the draft photo by its id. Decoding them shows they
        // form a readable image.
        val bytes = runBlocking { model.photo(id, true) }
        assertNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
        model.remove(id)
        until { state.draft.photos.isEmpty() && !state.busy }
        assertEquals(null, state.problem)
        // After removal, no JPEG may remain anywhere under the chat's no-backup folder.
        assertTrue(File(app.noBackupFilesDir, "courier-chat").walk().none { it.extension == "jpg" })
    }

    @Test fun sendsTextAndPhotosFromTheScreen() {
        runBlocking { model.poll(true) }
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { ChatScreen(model) }
        val send = compose.onNodeWithContentDescription(activity.getString(R.string.chat_send))
        // An empty message can't be sent.
        send.assertIsNotEnabled()
        pickPhoto()
        // Text goes into the node tagged chat-composer. The test waits until the draft body holds
        // it before pressing send.
        compose.onNodeWithTag("chat-composer").performTextInput("Bag strap is torn")
        until { state.draft.body == "Bag strap is torn" }
        send.performClick()
        // Sending completes asynchronously, so the test waits for the message to appear in state
        // and for busy to clear.
        until { state.messages.any { it.body == "Bag strap is torn" } && !state.busy }
        compose.onNode(hasText("Bag strap is torn") and hasAnyAncestor(hasTestTag("chat-history"))).assertExists()
        // A successful send resets the draft to an empty ChatDraft.
        assertEquals(ChatDraft(), state.draft)
        val sent = state.messages.last()
        assertEquals("courier", sent.authorKind)
        // The newest message the server stored has the same id as the one the model shows.
        assertEquals(sent.id, server.chatMessages(COURIER_EMAIL).last().getString("id"))
        // A sent photo is viewed from the server.
        val bytes = runBlocking { model.photo(sent.photos.single().id, false) }
        assertNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
    }
}
