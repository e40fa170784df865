package com.teldavia.courier.business

/** The bag in the courier's custody, with its last reported health. */
data class AssignedBag(
    val custodyId: String,
    val id: String,
    val serial: String,
    val online: Boolean,
    val battery: Int?,
    val lastSeenAt: Long?,
    val returnHub: String?,
    val dueAt: Long?,
)
