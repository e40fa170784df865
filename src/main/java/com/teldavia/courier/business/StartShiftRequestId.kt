/*
 * Asks store to begin a start for the draft's custody id.
 */
package com.teldavia.courier.business

internal fun CourierBusinessRepository.beginShiftStart(draft: WorkDraft) = store.beginStart(draft.custodyId)
