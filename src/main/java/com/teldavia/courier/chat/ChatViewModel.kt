/*
 * Connects a chat screen to a per-account ChatRepository. It builds the repository with a store
 * under the app's no-backup files, starts its initialization once, and forwards UI actions to it
 * on viewModelScope while exposing its state flow. Sending, removing and loading earlier history
 * are skipped while the matching busy flag is set, and each send is followed by a poll. Picked
 * photos are copied, re-encoded as JPEG off the main thread, and passed to the repository as
 * bytes.
 */
package com.teldavia.courier.chat

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.teldavia.courier.data.InspectionImageEncoder
import com.teldavia.courier.ui.AccountContainer
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChatViewModel(app: Application, account: String) : AndroidViewModel(app) {
  private val repository = ChatRepository(
    account,
    AccountContainer.repository(app),
    HttpChatApi(),
    ChatStore(File(app.noBackupFilesDir, "courier-chat"), account),
  )
  val state: StateFlow<ChatState> = repository.state
  init { viewModelScope.launch { repository.initialize() } }
  /**
   * True while add is copying and encoding, so further picks are ignored until the finally block
   * clears it.
   */
  var picking by mutableStateOf(false)
    private set

  fun edit(body: String) { viewModelScope.launch { repository.edit(body) } }
  fun send() { if (!state.value.busy) viewModelScope.launch { repository.send(); repository.poll(true) } }
  fun remove(id: String) { if (!state.value.busy) viewModelScope.launch { repository.removePhoto(id) } }
  fun earlier() { if (!state.value.historyBusy) viewModelScope.launch { repository.earlier() } }
  suspend fun poll(open: Boolean): Unit = repository.poll(open)
  suspend fun read(): Unit = repository.readLatest()
  suspend fun photo(id: String, draft: Boolean) = repository.photo(id, draft)

  fun add(uri: Uri) {
    // A pick is dropped while another pick runs, while the repository is busy, or while the draft
    // is uncertain.
    if (picking || state.value.busy || state.value.draft.uncertain) return
    picking = true
    viewModelScope.launch {
      // Cancellation is rethrown so the coroutine still stops. Every other exception, including a
      // failed size check, is reported through photoFailed.
      try {
        val bytes = withContext(Dispatchers.IO) {
          val source = File.createTempFile("chat-source-", ".image", getApplication<Application>().cacheDir)
          val jpeg = File.createTempFile("chat-jpeg-", ".jpg", getApplication<Application>().cacheDir)
          try {
            var total = 0
            checkNotNull(getApplication<Application>().contentResolver.openInputStream(uri)).use { input ->
              source.outputStream().use { out ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                // Bytes are counted as they stream, so an oversized source fails before it is
                // copied in full.
                while (true) {
                  val count = input.read(buffer)
                  if (count < 0) break
                  total += count
                  // The picked source may be at most 20 MiB.
                  require(total <= 20 * 1024 * 1024)
                  out.write(buffer, 0, count)
                }
              }
            }
            InspectionImageEncoder.encode(source, jpeg)
            // The encoded JPEG must be non-empty and at most 5 MiB.
            val size = jpeg.length(); require(size in 1L..5L * 1024 * 1024)
            jpeg.readBytes()
          } finally { source.delete(); jpeg.delete() }
        }
        // Reached only after both size checks pass. Both temporary files are already deleted by
        // this point.
        repository.addPhoto(bytes)
      } catch (cancel: CancellationException) { throw cancel } catch (_: Exception) { repository.photoFailed() } finally { picking = false }
    }
  }
}
