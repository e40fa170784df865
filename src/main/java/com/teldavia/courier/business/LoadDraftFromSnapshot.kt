/*
 * Looks up the work draft for the snapshot's bag; a null snapshot or bag skips the store and
 * yields null.
 */
package com.teldavia.courier.business

internal suspend fun loadDraftFromSnapshot(snapshot: CourierSnapshot?, repository: CourierBusinessRepository): WorkDraft? =
    snapshot?.bag?.let { repository.store.draft(it) }
