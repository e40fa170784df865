/*
 * Tells store a start was rejected, flagging whether the problem was InvalidRequest.
 */
package com.teldavia.courier.business

internal fun CourierBusinessRepository.rejectShiftStart(draft: WorkDraft, error: Exception) {
    store.rejectedStart(draft.custodyId, (error as OperationsException).problem == OperationsProblem.InvalidRequest)
}
