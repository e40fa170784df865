/*
 * Immutable snapshot of closing inspection: shifts, pending shifts, verifications keyed by string,
 * failed keys, drafts, selection, and loading, busy and error flags.
 */
package com.teldavia.courier.business

/**
 * startBlocked stays true until checked is set, nothing is loading, history has not failed and
 * pending is empty, so even one pending shift blocks starting.
 */
data class ClosingInspectionState(val shifts:List<CompletedShift> = emptyList(),val pending:List<CompletedShift> = emptyList(),
val checked:Boolean = false,val verifications:Map<String,ShiftVerification> = emptyMap(),val failed:Set<String> = emptySet(),
val drafts:List<ClosingDraft> = emptyList(),val selected:ClosingDraft? = null,val loading:Boolean = false,val busy:Boolean = false,
val historyFailed:Boolean = false,val more:Boolean = false,val problem:OperationsProblem? = null){ val startBlocked get()=!checked||loading||historyFailed||pending.isNotEmpty()
}
