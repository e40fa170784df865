/*
 * Passes the draft's custody id and the shift id to store.
 */
package com.teldavia.courier.business

internal fun CourierBusinessRepository.completeShiftStart(draft: WorkDraft, shiftId: String) = store.completeStart(draft.custodyId, shiftId)
