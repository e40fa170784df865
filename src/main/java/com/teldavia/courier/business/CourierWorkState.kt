package com.teldavia.courier.business

/** Current courier work state. */
data class CourierWorkState(
    val conditions: List<CustodyCondition>? = null,
    val conditionsLoading: Boolean = false,
    val conditionsProblem: Boolean = false,
    val deposits: EquipmentDeposits? = null,
    val depositsLoading: Boolean = false,
    val depositsProblem: Boolean = false,
    val snapshot: CourierSnapshot? = null,
    val draft: WorkDraft? = null,
    val hubs: List<Hub> = emptyList(),
    val history: List<LedgerEntry> = emptyList(),
    val moreHistory: Boolean = true,
    val historyOffset: Int = 0,
    val hubsAt: Long? = null,
    val historyAt: Long? = null,
    val hubsCached: Boolean = true,
    val historyCached: Boolean = true,
    val loading: Boolean = true,
    val busy: Boolean = false,
    val uploading: Boolean = false,
    val stale: Boolean = true,
    val pendingEnd: String? = null,
    val problem: OperationsProblem? = null,
)
