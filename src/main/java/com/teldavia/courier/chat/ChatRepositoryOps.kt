package com.teldavia.courier.chat

import java.nio.file.Path
import kotlin.jvm.internal.Ref

private suspend fun ChatRepository.putPhotoBytes(id: String, bytes: ByteArray): Path = store.put(id, bytes)

/**
 * Reads the draft photos from state at call time, so prune sees the latest draft.
 */
private suspend fun ChatRepository.prunePhotos() = store.prune(state.value.draft.photos)

private suspend fun ChatRepository.discardPhoto(key: String, id: String) = api.discard(key, id)

private suspend fun ChatRepository.uploadPhoto(key: String, id: String, bytes: ByteArray): ChatPhoto =
    api.upload(key, id, bytes)

private suspend fun ChatRepository.clearDraftPhotos() = store.prune(emptyList())

private suspend fun ChatRepository.photoBytes(id: String): ByteArray? = store.photo(id)

/**
 * Sends whatever draft.element holds when called, not an earlier snapshot.
 */
private suspend fun ChatRepository.sendDraft(key: String, draft: Ref.ObjectRef<ChatDraft>): ChatMessage =
    api.send(key, account, draft.element)
